/*
 * Compresses byte arrays to GZIP format in memory and restores them, so decompress(compress(x))
 * gives x back.
 */
package com.raltarel.qp.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * GZIP compression of byte arrays, as used for STRING_ZIP results.
 */
public class ZipUtil {

    public static byte[] compress(final byte[] data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final GZIPOutputStream zip = new GZIPOutputStream(out);
        try {
            zip.write(data);
        } finally {
            // The GZIP trailer is written only on close, so the stream must be closed before the
            // bytes are read out. Reading them earlier would give a truncated stream.
            zip.close();
        }
        return out.toByteArray();
    }

    public static byte[] decompress(final byte[] compressed) throws IOException {
        // Data without a GZIP header throws ZipException, an IOException, in this constructor
        // before any content is read.
        final GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(compressed));
        try {
            return IOUtils.toByteArray(zip);
        } finally {
            zip.close();
        }
    }
}
