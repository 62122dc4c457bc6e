/*
 * Serves ticket preview images: a GET to /ticketPreview passes the ticketName request parameter to
 * the injected manager and writes the first returned byte array as a PNG body.
 */
package com.raltarel.qp.surfaceexplorer.web;

import com.raltarel.qp.core.domain.ticket.TicketPreviewManager;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = "/ticketPreview")
public class TicketPreviewServlet extends HttpServlet {

    @EJB
    private TicketPreviewManager ticketPreviewManager;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        renderImage(request, response);
    }

    /**
     * Synchronized on the servlet instance, so only one preview renders at a time. An empty result
     * leaves the response with no content type and no body.
     */
    private synchronized void renderImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String ticketName = request.getParameter("ticketName");
        try {
            List<byte[]> data = ticketPreviewManager.renderPreview(ticketName);
            if (!data.isEmpty()) {
                response.setContentType("image/png");
                response.getOutputStream().write(data.get(0));
            }
        } catch (QException e) {
            // not really handling this.
        }
    }
}
