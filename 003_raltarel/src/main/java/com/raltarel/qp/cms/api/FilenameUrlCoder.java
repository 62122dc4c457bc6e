/*
 * Turns file names into URL segments using UTF-8 percent-encoding, and back again. Every failure
 * in either direction is wrapped in a QException with its own code, including runtime ones such as
 * a null name.
 */
package com.raltarel.qp.cms.api;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes media file names for use in URLs and decodes them again. Spaces become %20, not '+'.
 */
public class FilenameUrlCoder {

    private static final String ENCODING = "UTF-8";

    public String encodeFilename(String filename) throws QException {
        try {
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so every '+' left over
            // stands for a space and can become "%20", e.g. "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(filename, ENCODING).replace("+", "%20");
        } catch (UnsupportedEncodingException | RuntimeException e) {
            throw new QException(e, "QPCore", QExceptionCode.E3310, filename, ENCODING);
        }
    }

    /**
     * Stops at the first name that fails, so no partial list is returned; a null list throws
     * NullPointerException outside the wrapping.
     */
    public List<String> encodeFilenames(List<String> filenames) throws QException {
        List<String> encoded = new ArrayList<>(filenames.size());
        for (String filename : filenames) {
            encoded.add(encodeFilename(filename));
        }
        return encoded;
    }

    public String decodeFilename(String filename) throws QException {
        try {
            // URLDecoder would turn a '+' into a space; escaping it first keeps a raw '+' in the
            // name, while "%20" still decodes to a space.
            return URLDecoder.decode(filename.replace("+", "%2B"), ENCODING);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            throw new QException(e, "QPCore", QExceptionCode.E3311, filename, ENCODING);
        }
    }
}
