package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's image codec (no Maven Central artifact): JPEG quality, 0.0 to 1.0.
 */
public class JPEGEncodeParam implements ImageEncodeParam {

    private float quality = 0.75f;

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
