/*
 * Maps file name extensions to MIME types through one shared instance whose table is filled once
 * in the private constructor and only read afterwards. A lookup lower-cases the extension, falls
 * back to the JDK's file name map for extensions outside the table, and ends at the octet-stream
 * default when neither knows it.
 */
package com.raltarel.qp.client.common;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME types of the media file kinds, by file name extension.
 */
public class MimeTypes {

    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Built eagerly during class initialization, so the table is complete before getInstance can
     * hand it out; no method writes to it afterwards.
     */
    private static final MimeTypes INSTANCE = new MimeTypes();

    private final Map<String, String> types = new HashMap<>();

    /**
     * Keys are stored in lower case, which get relies on, since it lower-cases only the key it
     * looks up. An extension added twice would keep the last MIME type put.
     */
    private MimeTypes() {
        add("image/png", "png");
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/svg+xml", "svg");
        add("image/x-icon", "ico");
        add("image/tiff", "tif", "tiff");
        add("image/webp", "webp");
        add("video/mp4", "mp4", "m4v");
        add("video/webm", "webm");
        add("video/ogg", "ogv", "ogg");
        add("video/x-msvideo", "avi");
        add("video/quicktime", "mov");
        add("video/x-ms-wmv", "wmv");
        add("video/x-flv", "flv");
        add("video/mpeg", "mpg", "mpeg");
        add("audio/mpeg", "mp3");
        add("audio/wav", "wav");
        add("audio/ogg", "oga");
        add("audio/mp4", "m4a");
        add("audio/aac", "aac");
        add("audio/x-ms-wma", "wma");
        add("text/html", "html", "htm");
        add("text/css", "css");
        add("application/javascript", "js");
        add("application/json", "json");
        add("application/xml", "xml");
        add("text/plain", "txt");
        add("text/csv", "csv");
        add("font/ttf", "ttf");
        add("font/otf", "otf");
        add("font/woff", "woff");
        add("font/woff2", "woff2");
        add("application/vnd.ms-fontobject", "eot");
        add("application/pdf", "pdf");
        add("application/zip", "zip");
        add("application/widget", "wgt");
        add("application/x-shockwave-flash", "swf");
    }

    public static MimeTypes getInstance() {
        return INSTANCE;
    }

    /**
     * The MIME type for the file name extension, case ignored; for an unknown extension the one
     * the JDK knows, else application/octet-stream.
     */
    public String get(String fileType) {
        if (fileType == null) {
            return DEFAULT_MIME_TYPE;
        }
        String type = types.get(fileType.toLowerCase());
        if (type == null) {
            // The JDK map works on file names, so a name is built around the extension. It uses
            // the extension as passed, not lower-cased, e.g. "XYZ" becomes "file.XYZ".
            type = URLConnection.getFileNameMap().getContentTypeFor("file." + fileType);
        }
        return type != null ? type : DEFAULT_MIME_TYPE;
    }

    private void add(String mimeType, String... extensions) {
        // Every extension is put under the same MIME type, e.g. "jpg", "jpeg" and "jpe" all map to
        // image/jpeg.
        for (String extension : extensions) {
            types.put(extension, mimeType);
        }
    }
}
