/*
 * A test fills params, headers and method, hands request() and response() to a servlet, then reads
 * body, bytes, responseHeaders and status. The proxies read and write these public fields on each
 * call, so changes made after request() is built are still seen. Every method not handled answers
 * null.
 */
package com.raltarel.qp.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Request/response stand-ins for calling a servlet's doGet/doPost directly. */
public class ServletCall {

    public final Map<String, String> params = new HashMap<String, String>();
    public final Map<String, String> headers = new HashMap<String, String>();
    public final StringWriter body = new StringWriter();
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final Map<String, String> responseHeaders = new HashMap<String, String>();
    /**
     * Stays 200 unless setStatus or sendError is called; a message passed to sendError is dropped.
     */
    public int status = 200;
    public String method = "GET";

    public HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    // One value per name; getParameterValues is not handled and answers null.
                    case "getParameter": return params.get(a[0]);
                    case "getHeader": return headers.get(a[0]);
                    case "getMethod": return method;
                    case "getParameterMap": {
                        Map<String, String[]> map = new HashMap<String, String[]>();
                        // Built anew on each call, so changing the returned map does not touch
                        // params.
                        for (Map.Entry<String, String> e : params.entrySet()) map.put(e.getKey(), new String[] { e.getValue() });
                        return map;
                    }
                    case "getParameterNames": return java.util.Collections.enumeration(params.keySet());
                    default: return null;
                    }
                });
    }

    public HttpServletResponse response() {
        // One writer per response() call, shared by every getWriter on it and writing straight
        // into body.
        PrintWriter writer = new PrintWriter(body, true);
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getWriter": return writer;
                    // A new stream on each call, each adding its bytes to the shared bytes buffer.
                    case "getOutputStream": return new ServletOutputStream() {
                        public void write(int b) { bytes.write(b); }
                        public boolean isReady() { return true; }
                        public void setWriteListener(WriteListener listener) { }
                    };
                    // Later values replace earlier ones; addHeader and setContentType are not
                    // recorded.
                    case "setHeader": responseHeaders.put((String) a[0], (String) a[1]); return null;
                    case "setStatus": case "sendError": status = (Integer) a[0]; return null;
                    // Never committed, so a servlet that checks this before writing or calling
                    // sendError always goes ahead.
                    case "isCommitted": return false;
                    default: return null;
                    }
                });
    }

    public static ServletConfig config(String... namesAndValues) {
        Map<String, String> init = new HashMap<String, String>();
        // Arguments are name and value pairs: config("a", "1", "b", "2") gives a=1 and b=2, while
        // an odd count throws ArrayIndexOutOfBoundsException when i reaches the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) init.put(namesAndValues[i], namesAndValues[i + 1]);
        return (ServletConfig) Proxy.newProxyInstance(ServletCall.class.getClassLoader(),
                new Class<?>[] { ServletConfig.class }, (p, m, a) -> {
                    if ("getInitParameter".equals(m.getName())) return init.get(a[0]);
                    if ("getInitParameterNames".equals(m.getName())) return java.util.Collections.enumeration(init.keySet());
                    if ("getServletName".equals(m.getName())) return "test";
                    return null;
                });
    }
}
