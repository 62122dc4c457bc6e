/*
 * Runs the ticket preview servlet against proxies and checks what reaches the response. Each call
 * to get injects a fresh preview manager that answers with the given pages, or throws a QException
 * when given null. It then sends a request whose only parameter is ticketName "Standard" and runs
 * doGet. The fields contentType, renderedTicket and body record what the servlet did, and they
 * keep their values across every get call within one test.
 */
package com.raltarel.qp.surfaceexplorer.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.ticket.TicketPreviewManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** The preview of a ticket layout as one PNG picture. */
public class TicketPreviewServletTest {

    private final TicketPreviewServlet servlet = new TicketPreviewServlet();
    /**
     * Collects every byte the servlet writes through the stub output stream, across all get calls
     * of one test.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String contentType;
    private String renderedTicket;

    @Test
    public void theFirstRenderedPageOfTheNamedTicketIsSentAsPng() throws Exception {
        get(new byte[] { 1, 2 }, new byte[] { 3 });
        assertEquals("Standard", renderedTicket);
        assertEquals("image/png", contentType);
        assertArrayEquals(new byte[] { 1, 2 }, body.toByteArray());
    }

    @Test
    public void nothingRenderedOrARefusedRenderingLeavesTheResponseEmpty() throws Exception {
        get();
        get((Object[]) null);
        assertNull(contentType);
        assertEquals(0, body.size());
    }

    /** Renders the given pages, or refuses when given null. */
    private void get(Object... pages) throws Exception {
        // Any method called on this proxy stores its first argument as the rendered ticket name,
        // so the test relies on the servlet calling the manager with the ticket name first.
        CentralJpa.inject(servlet, "ticketPreviewManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TicketPreviewManager.class }, (p, m, a) -> {
                    renderedTicket = (String) a[0];
                    if (pages == null) throw new QException(QExceptionCode.E2000);
                    return pages.length == 0 ? Collections.emptyList() : Arrays.asList(pages);
                }));
        // Only getParameter("ticketName") gets an answer; every other request method or parameter
        // returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> "getParameter".equals(m.getName()) && "ticketName".equals(a[0]) ? "Standard" : null);
        // Only write(int) is overridden; OutputStream's default array writes call write(int) byte
        // by byte, so they land in body too.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    // Records the content type and hands out the stub stream; every other response
                    // method returns null.
                    if ("setContentType".equals(m.getName())) contentType = (String) a[0];
                    return "getOutputStream".equals(m.getName()) ? out : null;
                });
        servlet.doGet(request, response);
    }
}
