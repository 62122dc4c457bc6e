/*
 * Drives the licence response upload servlet through hand-built proxy requests and responses to
 * check its XSRF gate. setUp wires a real LicenseManagerBean with a LimeSingletonBean and sets a
 * Host and a same-site Referer. Each test then edits the headers, the token or the session, and
 * post builds a POST whose getHeader, getParameter and getCookies read those fields when the
 * servlet calls them. The response proxy records the status and content type for the assertions. A
 * request that passes the gate reaches the licence manager and is answered with an HTML page.
 */
package com.raltarel.q.administration.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;
import com.raltarel.qp.sysadm.lic.LicenseManagerBean;
import com.raltarel.qp.sysadm.lic.singleton.LimeSingletonBean;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.junit.Before;
import org.junit.Test;

/** The licence response upload of the admin app, like its other uploads, needs a same-site Referer and the session's token. */
public class LicenseResponseServletTest {

    /** Hex MD5 of the session id "s3ss10n". */
    private static final String TOKEN = "cae105914b9aa3f7455d9df84bb87f1d";

    private final LicenseResponseServlet servlet = new LicenseResponseServlet();
    private final Map<String, String> headers = new HashMap<>();
    /**
     * headers, token and session are read by the request proxy at call time, so a test changes
     * them before calling post; status and contentType are only written by the response proxy.
     */
    private String token = TOKEN;
    private String session = "s3ss10n";
    private Integer status;
    private String contentType;

    @Before
    public void setUp() throws Exception {
        LicenseManagerBean licenseManager = new LicenseManagerBean();
        CentralJpa.inject(licenseManager, "limeSingleton", new LimeSingletonBean());
        CentralJpa.inject(servlet, "licenseManager", licenseManager);
        headers.put("Host", "central:8080");
        headers.put("Referer", "http://central:8080/qsystem/administration/");
    }

    @Test
    public void aLicenceFilePostedFromTheAdminPageFailsWhileLicensingIsNotStarted() throws Exception {
        // Licensing is not started here, so the upload gets past the gate and the answer is an
        // HTML page with status 500.
        post();
        assertEquals("text/html", contentType);
        assertEquals(Integer.valueOf(500), status);
    }

    @Test
    public void postsFromAnotherSiteOrWithoutTheSessionTokenAreUnauthorized() throws Exception {
        // Four refusals in turn: a Referer naming another host, no Referer, a token that does not
        // match the session, and no session cookie; each must give 401.
        headers.put("Referer", "http://evil.example/qsystem/administration/");
        assertUnauthorized();
        headers.remove("Referer");
        assertUnauthorized();
        headers.put("Referer", "http://central:8080/qsystem/administration/");
        token = "0cc175b9c0f1b6a831c399e269772661";
        assertUnauthorized();
        token = TOKEN;
        session = null;
        assertUnauthorized();
    }

    @Test
    public void aRefererNamingTheForwardedHostPasses() throws Exception {
        // Host holds an internal address while X-Forwarded-Host names the public one. The Referer
        // uses that public name in other letter case and over https, and the HTML answer shows it
        // passed the gate.
        headers.put("Host", "10.0.0.5:8080");
        headers.put("X-Forwarded-Host", "queue.example.org");
        headers.put("Referer", "https://QUEUE.example.org/qsystem/administration/");
        post();
        assertEquals("text/html", contentType);
    }

    private void assertUnauthorized() throws Exception {
        // status is cleared so that a 401 from an earlier call cannot satisfy the check;
        // contentType must stay unset because a refused request writes no page.
        status = null;
        post();
        assertEquals(Integer.valueOf(401), status);
        assertNull(contentType);
    }

    private void post() throws Exception {
        // The part answers every call with a fresh three-byte stream, which serves as the uploaded
        // content.
        Part part = (Part) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Part.class },
                (p, m, a) -> new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getMethod":
                        return "POST";
                    case "getHeader":
                        return headers.get(a[0]);
                    case "getParameter":
                        return XsrfProtectedHttpServlet.XSRF_TOKEN_FIELD.equals(a[0]) ? token : null;
                    case "getCookies":
                        return session == null ? null : new Cookie[] { new Cookie("JSESSIONID", session) };
                    case "getParts":
                        return Arrays.asList(part, part);
                    case "getPart":
                        return part;
                    default:
                        return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "setStatus":
                        status = (Integer) a[0];
                        return null;
                    case "setContentType":
                        contentType = (String) a[0];
                        return null;
                    case "getWriter":
                        return new PrintWriter(new StringWriter());
                    default:
                        return null;
                    }
                });
        servlet.service(request, response);
    }
}
