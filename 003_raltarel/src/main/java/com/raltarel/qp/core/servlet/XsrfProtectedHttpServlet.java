/*
 * Base for form upload servlets that accept a post only after two checks. The Referer must match
 * the Host or X-Forwarded-Host the request arrived with, and the posted xsrfToken must equal the
 * lowercase hex MD5 of the session cookie. Subclasses combine hasCorrectRefererHeader and
 * hasCorrectXSRFToken, and answer a failed check with setResponseUnauthorized.
 */
package com.raltarel.qp.core.servlet;

import com.raltarel.httpfilter.CrossSiteRequestForgeryFiltering;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the upload servlets of the GWT admin applications. A form post is accepted only when its
 * Referer names the host it was sent to and its form field "xsrfToken" holds the token the GWT
 * XSRF token service gave out for the session: the hex MD5 of the session cookie.
 */
public abstract class XsrfProtectedHttpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String XSRF_TOKEN_FIELD = "xsrfToken";

    /**
     * The parameter of the GWT token service that names the session cookie.
     */
    public static final String COOKIE_NAME_PARAM = "gwt.xsrf.session_cookie_name";

    private static final String DEFAULT_SESSION_COOKIE_NAME = "JSESSIONID";

    /**
     * Both host headers are collected, since behind a proxy the Referer names the forwarded host.
     * With neither header the set is empty, and the decision rests with usesMatchingHeaders.
     */
    protected boolean hasCorrectRefererHeader(HttpServletRequest req) {
        Set<String> hosts = new HashSet<>();
        if (req.getHeader("X-Forwarded-Host") != null) {
            hosts.add(req.getHeader("X-Forwarded-Host"));
        }
        if (req.getHeader("Host") != null) {
            hosts.add(req.getHeader("Host"));
        }
        return CrossSiteRequestForgeryFiltering.usesMatchingHeaders(hosts, req.getHeader("Referer"));
    }

    protected boolean hasCorrectXSRFToken(HttpServletRequest req) {
        String token = req.getParameter(XSRF_TOKEN_FIELD);
        String sessionCookie = getSessionCookieValue(req);
        // A missing token, a missing cookie or an empty cookie value all fail, so a request
        // without a session is never accepted.
        if (token == null || sessionCookie == null || sessionCookie.isEmpty()) {
            return false;
        }
        return token.equals(md5Hex(sessionCookie));
    }

    protected void setResponseUnauthorized(HttpServletResponse resp) {
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private String getSessionCookieValue(HttpServletRequest req) {
        // The cookie name comes from the servlet's init parameter, then the context's, then
        // JSESSIONID. The config checks guard lookups made before the servlet is initialized.
        String name = getServletConfig() != null ? getInitParameter(COOKIE_NAME_PARAM) : null;
        if (name == null && getServletConfig() != null) {
            name = getServletContext().getInitParameter(COOKIE_NAME_PARAM);
        }
        if (name == null) {
            name = DEFAULT_SESSION_COOKIE_NAME;
        }
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                // When the request carries several cookies with that name, the first one wins.
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static String md5Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a byte as its unsigned value, so -1 becomes ff and every digest
                // yields 32 lowercase hex characters, the form the token must match.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
