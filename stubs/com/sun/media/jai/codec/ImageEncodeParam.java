package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's image codec (no Maven Central artifact): base of the encoder settings.
 */
public interface ImageEncodeParam {
}
