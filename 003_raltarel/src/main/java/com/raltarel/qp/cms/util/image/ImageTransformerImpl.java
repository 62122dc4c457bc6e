/*
 * Resizes images in three steps: ImageCalculator turns the source size and the request into a
 * target size, render skips the work when that size equals the source, and RenderToolsImpl draws
 * the scaled copy. resize wraps this in ImageIO decoding and encoding, so callers pass and receive
 * encoded bytes.
 */
package com.raltarel.qp.cms.util.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageTransformerImpl implements ImageTransformer {

    private final RenderToolsImpl renderTools;

    private final ImageCalculator imageCalculator;

    public ImageTransformerImpl(RenderToolsImpl renderTools, ImageCalculator imageCalculator) {
        this.renderTools = renderTools;
        this.imageCalculator = imageCalculator;
    }

    @Override
    public RenderedImage transform(RenderedImage image, float scale) {
        return render(image, imageCalculator.scale(image.getWidth(), image.getHeight(), scale));
    }

    @Override
    public RenderedImage transformToMaxSize(RenderedImage image, int maxWidth, int maxHeight) {
        return render(image, imageCalculator.fitWithin(image.getWidth(), image.getHeight(), maxWidth, maxHeight));
    }

    @Override
    public RenderedImage transformToFixedSize(RenderedImage image, int width, int height, boolean stretch) {
        return render(image, imageCalculator.fixedSize(image.getWidth(), image.getHeight(), width, height, stretch));
    }

    @Override
    public byte[] resize(byte[] data, String fileExtension, int width, int height, boolean stretch) throws IOException {
        // ImageIO.read returns null rather than throwing when no reader recognizes the bytes,
        // hence the explicit check. The format is found from the content, not from fileExtension.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("Not a readable image of type " + fileExtension);
        }
        RenderedImage resized = transformToFixedSize(image, width, height, stretch);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is chosen by the lower-cased extension used as an ImageIO format name, so
        // "JPG" becomes "jpg". write returns false when no writer fits, and that becomes an
        // IOException.
        if (!ImageIO.write(resized, fileExtension.toLowerCase(), out)) {
            throw new IOException("No image writer for type " + fileExtension);
        }
        return out.toByteArray();
    }

    private RenderedImage render(RenderedImage image, Dimension size) {
        // An unchanged size returns the very same image object, so callers cannot count on getting
        // a separate copy to modify.
        if (size.width == image.getWidth() && size.height == image.getHeight()) {
            return image;
        }
        return renderTools.render(image, size.width, size.height);
    }
}
