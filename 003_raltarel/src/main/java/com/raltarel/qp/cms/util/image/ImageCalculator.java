/*
 * Computes target pixel sizes for plain scaling, shrink-to-fit and fixed-size resizing. The latter
 * two derive one float factor and hand it to scale, which rounds each side and clamps it to at
 * least one pixel.
 */
package com.raltarel.qp.cms.util.image;

import java.awt.Dimension;

/**
 * Works out the size an image gets when it is scaled.
 */
public class ImageCalculator {

    /**
     * The size times the factor, at least one pixel each way.
     */
    public Dimension scale(int width, int height, float scale) {
        // Uses Math.round on the float products, e.g. 1000×5 at 0.05 gives 50×0.25, so 50×0, which
        // the clamp turns into 50×1.
        return new Dimension(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    /**
     * The size shrunk, keeping its proportions, until it fits within the maximum; a size that
     * fits already is kept.
     */
    public Dimension fitWithin(int width, int height, int maxWidth, int maxHeight) {
        if (width <= maxWidth && height <= maxHeight) {
            return new Dimension(width, height);
        }
        // The smaller ratio makes the tighter side fit, e.g. 800×400 into 400×400 gives min(0.5,
        // 1.0) = 0.5, so 400×200.
        return scale(width, height, Math.min((float) maxWidth / width, (float) maxHeight / height));
    }

    /**
     * The target size when stretching. Otherwise the size scaled, keeping its proportions, to the
     * largest that fits the target; a target side of 0 or less follows from the other side.
     */
    public Dimension fixedSize(int width, int height, int targetWidth, int targetHeight, boolean stretch) {
        // If both target sides are 0 or less, this branch runs with a factor of zero or below, and
        // the clamp in scale yields 1×1.
        if (targetWidth <= 0) {
            return scale(width, height, (float) targetHeight / height);
        }
        if (targetHeight <= 0) {
            return scale(width, height, (float) targetWidth / width);
        }
        if (stretch) {
            return new Dimension(targetWidth, targetHeight);
        }
        // e.g. 800×400 to a 200×200 target without stretch: min(0.25, 0.5) = 0.25, so 200×100.
        return scale(width, height, Math.min((float) targetWidth / width, (float) targetHeight / height));
    }
}
