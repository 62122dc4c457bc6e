/*
 * Reads everything the URL's stream yields into one byte array held in memory.
 */
package com.raltarel.qp.jiql.ticket.cache;

import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Reads the whole content behind a URL.
 */
public class ResourceLoader {

    public static byte[] loadResourceFromUri(URL url) throws QException {
        // Declared outside the try so the finally block can reach it. closeQuietly ignores null,
        // so closing does no harm when openStream fails.
        InputStream in = null;
        try {
            in = url.openStream();
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // Any IOException from opening or reading becomes a QException carrying the URL and
            // the cause's message.
            throw new QException("Unable to load resource " + url + ": " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
