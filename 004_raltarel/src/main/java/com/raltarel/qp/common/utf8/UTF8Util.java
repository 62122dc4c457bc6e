/*
 * Encodes a string as UTF-8 bytes; a null text throws a NullPointerException.
 */
package com.raltarel.qp.common.utf8;

import java.nio.charset.StandardCharsets;

/**
 * Converts text to its UTF-8 bytes.
 */
public class UTF8Util {

    public byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
