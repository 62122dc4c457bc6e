/*
 * Drives BundleServlet.doGet with proxy request and response objects, recording the status passed
 * to setStatus and the bytes written to the output stream. The request answers only getPathInfo,
 * so the servlet picks the bundle from the path alone. The tests check that a path naming an
 * existing message bundle yields its text, and that other paths yield 404 with no body.
 */
package com.raltarel.qp.common.servlet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class BundleServletTest {

    /**
     * JUnit makes a new instance for each test, so this buffer starts empty in every test but
     * collects the output of every request made within that test.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Holds the last value given to setStatus and is not reset between calls within one test.
     */
    private int status;

    private int get(String pathInfo) throws Exception {
        // Every request method other than getPathInfo returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getPathInfo".equals(m.getName()) ? pathInfo : null);
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    // Records the status. getOutputStream hands back the capturing stream, and
                    // every other call returns null.
                    if ("setStatus".equals(m.getName())) status = (Integer) a[0];
                    return "getOutputStream".equals(m.getName()) ? out : null;
                });
        new BundleServlet().doGet(request, response);
        return status;
    }

    @Test
    public void servesTheBundleNamedByThePath() throws Exception {
        // The body is read back as UTF-8 text and must be the bundle's single greeting entry
        // followed by a newline.
        assertEquals(202, get("/bundletest/messages.en.js"));
        assertEquals("greeting=Hello\n", body.toString("UTF-8"));
    }

    @Test
    public void answersNotFoundForAMissingOrUnnamedBundle() throws Exception {
        // A bundle that does not exist, a path with no dot, and a path whose name before .js is
        // empty all give 404.
        assertEquals(404, get("/bundletest/none.js"));
        assertEquals(404, get("/nodot"));
        assertEquals(404, get("/.js"));
        // None of the three requests wrote any bytes.
        assertEquals(0, body.size());
    }

    @Test
    public void answersNotFoundForAPropertiesFileThatIsNoMessageBundle() throws Exception {
        // The name refers to a properties file, yet the servlet answers 404 and writes nothing.
        assertEquals(404, get("/UnitTestModuleExceptions.js"));
        assertEquals(0, body.size());
    }
}
