/*
 * Tells whether uploaded bytes are a one-bit-per-pixel BMP by reading the header's signature and
 * bit-count field.
 */
package com.raltarel.qp.core.util;

/**
 * Checks on uploaded image data.
 */
public class ImageUtil {

    private static final int BMP_HEADER_LENGTH = 30;

    private static final int BMP_BITS_PER_PIXEL_OFFSET = 28;

    /**
     * True when the data is a Windows bitmap (BMP, "BM" signature) of one bit per pixel, the only
     * image kind monochrome printers take.
     */
    public boolean isDataMonochromeBitmap(byte[] data) {
        // Data shorter than 30 bytes cannot hold the bit-count field, so it is rejected before any
        // indexing.
        if (data == null || data.length < BMP_HEADER_LENGTH || data[0] != 'B' || data[1] != 'M') {
            return false;
        }
        // The bit count is a little-endian 16-bit value in bytes 28 and 29, masked against sign
        // extension. Bytes 0x01 0x00 give 1; 0x18 0x00 give 24.
        int bitsPerPixel = (data[BMP_BITS_PER_PIXEL_OFFSET] & 0xff) | ((data[BMP_BITS_PER_PIXEL_OFFSET + 1] & 0xff) << 8);
        return bitsPerPixel == 1;
    }
}
