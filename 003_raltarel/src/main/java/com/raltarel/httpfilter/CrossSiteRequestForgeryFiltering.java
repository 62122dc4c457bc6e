/*
 * Static checks for a request filter: whether the method can change state, whether the SSO cookie
 * is present, and whether the Referer names the host and port the request was addressed to. Null
 * or malformed input never throws and counts as a non-match.
 */
package com.raltarel.httpfilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * The rules of the Cross-Site Request Forgery checks: which requests need checking, and whether
 * the origin named by the Referer header is the host the request was sent to.
 */
public class CrossSiteRequestForgeryFiltering {

    static final String SSO_COOKIE_KEY = "SSOcookie";

    /**
     * Methods that change state; GET, HEAD, OPTIONS and TRACE do not.
     */
    public static boolean isProtectedMethod(String method) {
        // A null or unknown method counts as protected, since only the four listed names are
        // excluded.
        return !("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method)
                || "TRACE".equalsIgnoreCase(method));
    }

    public static boolean usesSSOCookie(Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The cookie name is compared case-sensitively and its value is ignored.
                if (SSO_COOKIE_KEY.equals(cookie.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the host and port of the Referer URI equal one of the Host header values. A
     * missing or unparsable Referer matches nothing.
     */
    public static boolean usesMatchingHeaders(Set<String> hostHeaderValues, String refererHeaderValue) {
        if (refererHeaderValue == null || hostHeaderValues == null || hostHeaderValues.isEmpty()) {
            return false;
        }
        try {
            String refererAuthority = new URI(refererHeaderValue.trim()).getRawAuthority();
            if (refererAuthority == null) {
                return false;
            }
            for (String host : hostHeaderValues) {
                if (refererAuthority.equalsIgnoreCase(host.trim())) {
                    return true;
                }
            }
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
