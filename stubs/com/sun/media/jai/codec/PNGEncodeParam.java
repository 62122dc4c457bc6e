package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's image codec (no Maven Central artifact): PNG settings. javax.imageio writes
 * none of the optional chunks, so unsetting them leaves nothing to do.
 */
public abstract class PNGEncodeParam implements ImageEncodeParam {

    private int bitDepth = 8;
    private boolean interlacing;

    /**
     * Indexed colours: the image is written with a palette of at most 2^bitDepth colours.
     */
    public static class Palette extends PNGEncodeParam {
    }

    /**
     * This stub neither checks the value nor passes it to the encoder, unlike JAI, where a palette
     * depth must be 1, 2, 4 or 8.
     */
    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public void setInterlacing(boolean interlacing) {
        this.interlacing = interlacing;
    }

    public boolean getInterlacing() {
        return interlacing;
    }

    public void unsetGamma() {
    }

    public void unsetPaletteHistogram() {
    }

    public void unsetICCProfileData() {
    }

    public void unsetSignificantBits() {
    }

    public void unsetSuggestedPalette() {
    }

    public void unsetSRGBIntent() {
    }

    public void unsetText() {
    }

    public void unsetModificationTime() {
    }

    public void unsetCompressedText() {
    }

    public void removeAllPrivateChunks() {
    }
}
