/*
 * Indexed output is always 8-bit with Java's fixed default palette, whatever bit depth the
 * settings hold.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.PNGEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageWriteParam;

/**
 * Stand-in for JAI's PNG encoder (no Maven Central artifact), writing through javax.imageio. With
 * Palette settings an image without a palette is first mapped to 8-bit indexed colours.
 */
public class PNGImageEncoder implements ImageEncoder {

    private final OutputStream out;
    private final PNGEncodeParam param;

    public PNGImageEncoder(OutputStream out, PNGEncodeParam param) {
        this.out = out;
        this.param = param;
    }

    @Override
    public void encode(RenderedImage image) throws IOException {
        ImageWriteParam writeParam = ImageCodec.writerParam("png");
        if (param != null) {
            writeParam.setProgressiveMode(param.getInterlacing() ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
            if (param instanceof PNGEncodeParam.Palette && !(image.getColorModel() instanceof IndexColorModel)) {
                image = ImageCodec.redraw(image, BufferedImage.TYPE_BYTE_INDEXED);
            }
        }
        ImageCodec.write("png", out, image, writeParam);
    }
}
