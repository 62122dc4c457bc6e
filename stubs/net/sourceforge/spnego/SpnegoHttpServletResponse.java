package net.sourceforge.spnego;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-in for the SPNEGO library's response wrapper (no Maven Central artifact): remembers
 * whether a status was set on the response.
 */
public final class SpnegoHttpServletResponse extends HttpServletResponseWrapper {

    private boolean statusSet = false;

    public SpnegoHttpServletResponse(final HttpServletResponse response) {
        super(response);
    }

    public boolean isStatusSet() {
        return statusSet;
    }

    @Override
    public void setStatus(final int status) {
        super.setStatus(status);
        statusSet = true;
    }

    @Override
    public void sendError(final int status) throws IOException {
        super.sendError(status);
        statusSet = true;
    }
}
