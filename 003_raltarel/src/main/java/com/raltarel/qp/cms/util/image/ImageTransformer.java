package com.raltarel.qp.cms.util.image;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Scales images for display.
 */
public interface ImageTransformer {

    /**
     * The image scaled by the factor.
     */
    RenderedImage transform(RenderedImage image, float scale);

    /**
     * The image shrunk, keeping its proportions, to fit within the maximum size.
     */
    RenderedImage transformToMaxSize(RenderedImage image, int maxWidth, int maxHeight);

    /**
     * The image at the given size when stretching, else as large as fits it keeping its
     * proportions.
     */
    RenderedImage transformToFixedSize(RenderedImage image, int width, int height, boolean stretch);

    /**
     * The encoded image (of the format named by the file extension) resized as by
     * transformToFixedSize and encoded again in that format.
     */
    byte[] resize(byte[] data, String fileExtension, int width, int height, boolean stretch) throws IOException;
}
