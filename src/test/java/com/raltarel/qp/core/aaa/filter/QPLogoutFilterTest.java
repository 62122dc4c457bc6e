/*
 * Starts a local HTTP server in place of the BI service and points the bi.url property at it, with
 * agent.id set to central. It then runs the logout filter's preHandle with proxy request and
 * response objects. The server records each logout request's method and Cookie header. The
 * response records added cookies and returns encode* arguments unchanged. The cleanup method stops
 * the server and clears the properties and the Shiro security manager, so later tests do not
 * inherit them.
 */
package com.raltarel.qp.core.aaa.filter;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class QPLogoutFilterTest {

    /**
     * Kept in a field so the cleanup method can stop it even when the test fails.
     */
    private HttpServer bi;

    @After
    public void stop() {
        if (bi != null) bi.stop(0);
        System.clearProperty("bi.url");
        System.clearProperty("agent.id");
        SecurityUtils.setSecurityManager(null);
    }

    @Test
    public void logoutOnCentralEndsTheBiSessionWithTheUsersCookiesAndDropsItsSessionCookie() throws Exception {
        List<String> biCalls = new ArrayList<String>();
        // Port 0 lets the system choose a free port; it is read back below to build bi.url.
        bi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bi.createContext("/bi/Logout", exchange -> {
            biCalls.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // Answers 200 with length -1, meaning an empty body, and closes the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        bi.start();
        System.setProperty("bi.url", "http://127.0.0.1:" + bi.getAddress().getPort() + "/bi/");
        System.setProperty("agent.id", "central");
        // A DefaultSecurityManager is installed so SecurityUtils has one during preHandle.
        SecurityUtils.setSecurityManager(new DefaultSecurityManager());

        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getCookies".equals(m.getName())
                        ? new Cookie[] { new Cookie("JSESSIONID", "j1"), new Cookie("SSOcookie", "s1"), new Cookie("lang", "en") }
                        : "getContextPath".equals(m.getName()) ? "" : null);
        List<Cookie> added = new ArrayList<Cookie>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    if ("addCookie".equals(m.getName())) added.add((Cookie) a[0]);
                    // encodeURL and encodeRedirectURL return their argument unchanged, and every
                    // other method returns null.
                    return m.getName().startsWith("encode") ? a[0] : null;
                });
        new QPLogoutFilter().preHandle(request, response);

        // Exactly one GET is expected, carrying SSOcookie and lang but not JSESSIONID.
        assertEquals("[GET SSOcookie=s1; lang=en]", biCalls.toString());
        assertEquals("JSESSIONID", added.get(0).getName());
        // A max age of 0 makes the browser drop the cookie; it is expected at path
        // /businessintelligence.
        assertEquals(0, added.get(0).getMaxAge());
        assertEquals("/businessintelligence", added.get(0).getPath());
    }
}
