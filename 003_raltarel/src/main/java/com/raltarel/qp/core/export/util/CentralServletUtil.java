/*
 * Extracts the bare client file name of a multipart upload part from its content-disposition
 * header.
 */
package com.raltarel.qp.core.export.util;

import javax.servlet.http.Part;

/**
 * Helpers for the upload servlets of the central server.
 */
public class CentralServletUtil {

    /**
     * The file name of an uploaded part, from its content-disposition header, without any client
     * side path; null when the part names no file.
     */
    public static String getFilename(Part part) {
        String header = part.getHeader("content-disposition");
        if (header == null) {
            return null;
        }
        // Items match by prefix only, so a "filename*" item also qualifies. The first match in
        // header order wins, and a match without '=' is skipped.
        for (String element : header.split(";")) {
            String item = element.trim();
            if (item.toLowerCase().startsWith("filename")) {
                int equals = item.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String filename = item.substring(equals + 1).trim().replace("\"", "");
                // Both separator kinds are cut, so filename="C:\tmp\a.txt" gives a.txt. With
                // neither separator the index is -1 and the whole name is kept.
                return filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
            }
        }
        return null;
    }
}
