package net.sourceforge.spnego;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.ietf.jgss.GSSException;

/**
 * Stand-in for the SPNEGO library's authenticator (no Maven Central artifact). There is no
 * Kerberos service here, so it signs nobody in: authenticate always answers null and leaves the
 * response alone, and callers fall back to their login form.
 */
public final class SpnegoAuthenticator {

    /**
     * Ignores config, whereas the library logs in to Kerberos with it and may throw.
     */
    public SpnegoAuthenticator(final Map<String, String> config) throws LoginException, GSSException,
            PrivilegedActionException, FileNotFoundException, URISyntaxException {
    }

    public SpnegoPrincipal authenticate(final HttpServletRequest req, final SpnegoHttpServletResponse resp)
            throws GSSException, IOException {
        return null;
    }
}
