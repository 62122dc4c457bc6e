/*
 * Redraws any RenderedImage at a new size with quality rendering hints. It first turns the image
 * into a BufferedImage so that it can be drawn through Graphics2D.
 */
package com.raltarel.qp.cms.util.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * Draws images at another size.
 */
public class RenderToolsImpl {

    /**
     * The image drawn at the given size with bicubic interpolation; transparency is kept.
     */
    public BufferedImage render(RenderedImage image, int width, int height) {
        BufferedImage source = toBufferedImage(image);
        // The target is ARGB only when the source colour model has alpha, so transparent pixels
        // survive; otherwise it is plain RGB.
        int type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage target = new BufferedImage(width, height, type);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(source, 0, 0, width, height, null);
        } finally {
            // Disposing in finally frees the graphics context even when drawing throws.
            g.dispose();
        }
        return target;
    }

    public BufferedImage toBufferedImage(RenderedImage image) {
        // A BufferedImage is returned as it is, not copied.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        ColorModel colorModel = image.getColorModel();
        // Any other image is copied pixel for pixel into a raster compatible with its own colour
        // model, keeping that model and its alpha premultiplication.
        WritableRaster raster = colorModel.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        image.copyData(raster);
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), new Hashtable<String, Object>());
    }
}
