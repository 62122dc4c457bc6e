package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Stand-in for JAI's image codec (no Maven Central artifact): writes one image to its stream.
 */
public interface ImageEncoder {

    void encode(RenderedImage image) throws IOException;
}
