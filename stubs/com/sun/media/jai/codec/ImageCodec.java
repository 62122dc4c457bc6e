/*
 * Only PNG and JPEG are known here, and other names throw IllegalArgumentException, whereas JAI
 * also encodes TIFF, BMP and PNM. Both encoders write through the first javax.imageio writer found
 * for the format, and a JPEG encoder with null settings uses quality 0.75.
 */
package com.sun.media.jai.codec;

import com.sun.media.jai.codecimpl.PNGImageEncoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for JAI's image codec (no Maven Central artifact): encoders for "PNG" and "JPEG" that
 * write through javax.imageio.
 */
public abstract class ImageCodec {

    public static ImageEncoder createImageEncoder(String name, OutputStream out, ImageEncodeParam param) {
        if ("PNG".equalsIgnoreCase(name)) {
            return new PNGImageEncoder(out, (PNGEncodeParam) param);
        }
        if ("JPEG".equalsIgnoreCase(name)) {
            final float quality = param == null ? 0.75f : ((JPEGEncodeParam) param).getQuality();
            final OutputStream output = out;
            return new ImageEncoder() {
                @Override
                public void encode(RenderedImage image) throws IOException {
                    ImageWriteParam writeParam = writerParam("jpeg");
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    writeParam.setCompressionQuality(quality);
                    write("jpeg", output, redraw(image, BufferedImage.TYPE_INT_RGB), writeParam);
                }
            };
        }
        throw new IllegalArgumentException("No encoder for " + name);
    }

    /**
     * The image drawn onto a new image of the given type, e.g. to drop alpha or to map to a
     * palette.
     */
    public static BufferedImage redraw(RenderedImage image, int type) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics2D graphics = result.createGraphics();
        graphics.drawRenderedImage(image, null);
        graphics.dispose();
        return result;
    }

    public static ImageWriteParam writerParam(String format) {
        return writer(format).getDefaultWriteParam();
    }

    public static void write(String format, OutputStream out, RenderedImage image, ImageWriteParam param) throws IOException {
        ImageWriter writer = writer(format);
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
            stream.flush();
        }
    }

    private static ImageWriter writer(String format) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new IllegalStateException("No javax.imageio writer for " + format);
        }
        return writers.next();
    }
}
