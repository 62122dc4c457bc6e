/*
 * Reads the protocol of an incoming servlet request and of a URL string. For requests, a proxy's
 * X-Forwarded-Proto header takes precedence over the container's scheme.
 */
package com.raltarel.qp.core.util;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Protocol (scheme) of URLs and of incoming requests.
 */
public class HttpRequestUtil {

    /**
     * The protocol the client used: the one a proxy reports in X-Forwarded-Proto, else the
     * request's own scheme.
     */
    public String getRequestProtocol(final HttpServletRequest request) {
        final String forwarded = request.getHeader("X-Forwarded-Proto");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            // Only the header value is normalised, so " HTTPS " gives "https". A missing or blank
            // header returns getScheme exactly as the container reports it.
            return forwarded.trim().toLowerCase();
        }
        return request.getScheme();
    }

    /**
     * The protocol of the URL, e.g. "https" for "https://host/path"; null for a null or malformed
     * URL.
     */
    public String getProtocolFromUrl(final String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(url).getProtocol();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
