/*
 * Static helper that turns text into its 32-character lowercase hex MD5 through Commons Codec.
 */
package com.raltarel.qp.jiql.core.cms.servlet.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helpers for the content servlets.
 */
public class ServletUtil {

    /**
     * Hex MD5 of the text, used as ETag.
     */
    public static String MD5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
