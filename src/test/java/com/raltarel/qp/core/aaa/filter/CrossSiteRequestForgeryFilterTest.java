/*
 * Runs the CSRF filter once per call with a proxy request that answers only the method, three
 * headers and a single cookie. A proxy response records sendError, and a chain marks the request
 * as passed. The tests expect a 403 for state-changing requests that carry the SSO cookie and come
 * from another site or from nowhere. They expect a pass for same-site, proxied, read-only and
 * cookieless requests.
 */
package com.raltarel.qp.core.aaa.filter;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class CrossSiteRequestForgeryFilterTest {

    /** Returns the status sent, or 0 when the request went on down the chain. */
    private int filter(String method, String cookie, String referer, String host, String forwardedHost) throws Exception {
        // A header passed as null is stored as null, which getHeader returns just as for an absent
        // header.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Referer", referer);
        headers.put("Host", host);
        headers.put("X-Forwarded-Host", forwardedHost);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getMethod": return method;
                    case "getHeader": return headers.get(a[0]);
                    // The request always has exactly one cookie, named by the argument, and its
                    // value is never examined.
                    case "getCookies": return new Cookie[] { new Cookie(cookie, "x") };
                    default: return null;
                    }
                });
        // The status starts at -1, so a request that neither gets an error nor reaches the chain
        // is told apart from both; it is an array so the lambdas can write to it.
        int[] status = { -1 };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    if ("sendError".equals(m.getName())) status[0] = (Integer) a[0];
                    return null;
                });
        // Reaching the chain overwrites the status with 0.
        FilterChain chain = (req, resp) -> status[0] = 0;
        new CrossSiteRequestForgeryFilter().doFilter(request, response, chain);
        return status[0];
    }

    @Test
    public void refusesAStateChangingSsoRequestFromAnotherSite() throws Exception {
        assertEquals(403, filter("POST", "SSOcookie", "http://evil.example/form", "central:8080", null));
        // A DELETE without a Referer is expected to be refused like one from another site.
        assertEquals(403, filter("DELETE", "SSOcookie", null, "central:8080", null));
    }

    @Test
    public void letsThroughSameSiteProxiedReadOnlyAndCookielessRequests() throws Exception {
        // The Referer host and port match Host, so the request is treated as same-site.
        assertEquals(0, filter("POST", "SSOcookie", "http://central:8080/qsystem/page", "central:8080", null));
        // Host is the internal name, but the Referer host matches X-Forwarded-Host, so the proxied
        // request is expected to pass.
        assertEquals(0, filter("PUT", "SSOcookie", "https://portal.example/app", "internal:8080", "portal.example"));
        assertEquals(0, filter("GET", "SSOcookie", "http://evil.example/", "central:8080", null));
        // The same foreign Referer passes when the cookie is JSESSIONID rather than SSOcookie.
        assertEquals(0, filter("POST", "JSESSIONID", "http://evil.example/", "central:8080", null));
    }
}
