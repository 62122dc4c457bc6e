/*
 * Servlet filter that answers 403 only when four things hold: the switch is on, the method counts
 * as protected, the request carries the SSO cookie, and its Referer does not match any of its host
 * values. Every other request goes down the chain unchanged. CrossSiteRequestForgeryFiltering
 * makes the decisions on method, cookie and matching, and this class only pulls the method,
 * cookies and headers out of the request.
 */
package com.raltarel.qp.core.aaa.filter;

import com.raltarel.httpfilter.CrossSiteRequestForgeryFiltering;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides prevention for Cross-Site Request Forgery (CSRF) attacks by
 * rejecting requests with protected methods whose Referer header (origin) does
 * not match the Host header (target) when using cookie-based authentication.
 * 
 * If Referer and Host header don't match, the request might have been forged. 
 * 
 * Filter can be disabled using system property "raltarel.crossSiteRequestForgeryFilter.enable"
 * 
 */
public class CrossSiteRequestForgeryFilter implements Filter {
    
    static final String SSO_COOKIE_KEY = "SSOcookie";
    /**
     * HTTP request header Referer which holds the origin URI.
     */
    static final String HTTP_REQUEST_HEADER_REFERER = "Referer";
    static final String HTTP_REQUEST_HEADER_HOST = "Host";
    static final String HTTP_REQUEST_HEADER_X_FORWARDED_HOST = "X-Forwarded-Host";

    static final String ENABLE_FILTER_SYSTEM_PROPERTY = "raltarel.crossSiteRequestForgeryFilter.enable";

    /**
     * Read once when the filter is created. With the property unset it defaults to true, and any
     * value other than "true" (ignoring case) turns the filter off.
     */
    boolean isFilterEnabled = Boolean.parseBoolean(System.getProperty(ENABLE_FILTER_SYSTEM_PROPERTY, Boolean.TRUE.toString()));

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The && chain short-circuits, so the header comparison runs only for protected methods on
        // requests that carry the SSO cookie. When a 403 is sent, the rest of the chain is not
        // called.
        if (isFilterEnabled && isProtectedMethod(httpRequest) && usesSSOCookie(httpRequest) && usesMismatchingReferer(httpRequest)) {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            chain.doFilter(request, response);
        }
    }

    private boolean isProtectedMethod(HttpServletRequest request) {
        return CrossSiteRequestForgeryFiltering.isProtectedMethod(request.getMethod());
    }

    private boolean usesSSOCookie(HttpServletRequest request) {
        return CrossSiteRequestForgeryFiltering.usesSSOCookie(request.getCookies());
    }

    private boolean usesMismatchingReferer(HttpServletRequest request) throws IOException {
        Set<String> hostHeaderValues = getHostHeaderValues(request);
        // This is null when the request has no Referer. The method returns the negation of the
        // helper's match result.
        String refererHeaderValue = request.getHeader(HTTP_REQUEST_HEADER_REFERER);
        return !CrossSiteRequestForgeryFiltering.usesMatchingHeaders(hostHeaderValues, refererHeaderValue);
    }

    private Set<String> getHostHeaderValues(HttpServletRequest request) {
        Set<String> hostHeaderValues = new HashSet<String>();
        // X-Forwarded-Host is collected along with Host, so a request that passed through a proxy
        // can match either the outer or the inner host. The set drops an equal duplicate and is
        // empty when neither header is present.
        if (request.getHeader(HTTP_REQUEST_HEADER_X_FORWARDED_HOST) != null) {
            String forwardedHostHeaderValue = request.getHeader(HTTP_REQUEST_HEADER_X_FORWARDED_HOST);
            hostHeaderValues.add(forwardedHostHeaderValue);
        }
        if (request.getHeader(HTTP_REQUEST_HEADER_HOST) != null) {
            String hostHeaderValue = request.getHeader(HTTP_REQUEST_HEADER_HOST);
            hostHeaderValues.add(hostHeaderValue);
        }
        return hostHeaderValues;
    }

    public void destroy() {
    }

}
