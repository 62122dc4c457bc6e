/*
 * Checks how the licence RPC servlet turns licence manager failures into the exceptions its
 * screens show. managerThrows replaces the servlet's licenseManager with a proxy whose every
 * method throws the given exception. refusal then runs one servlet call and returns the
 * QGwtException it raised, failing the test if the call returned normally. Each test must set the
 * manager before it calls refusal.
 */
package com.raltarel.q.administration.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.core.lic.LicenseManagerException.LicenseExceptionCause;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public class LicenseRpcServletTest {

    private final LicenseRpcServlet servlet = new LicenseRpcServlet();

    private void managerThrows(Exception refusal) {
        servlet.licenseManager = (LicenseManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { LicenseManager.class }, (p, m, a) -> {
                    throw refusal;
                });
    }

    private QGwtException refusal(String call) {
        try {
            if ("activate".equals(call)) servlet.activateInternetLicense("XXXX-XXXX-XXXX-XXXX");
            else servlet.checkLicense();
            // fail throws an AssertionError, which is not a QGwtException, so it passes the catch
            // below; the return after it is never reached, but the method must return on every
            // path.
            fail(call + " passed");
            return null;
        } catch (QGwtException e) {
            return e;
        }
    }

    @Test
    public void aRefusedActivationReachesTheScreenAsTheKeyOfItsCause() {
        managerThrows(new LicenseManagerException(LicenseExceptionCause.INVALID_SERIAL));
        assertEquals("error.INVALID_SERIAL", refusal("activate").getMessage());
        // Any exception that is not a LicenseManagerException gives the general key instead of a
        // key built from a cause.
        managerThrows(new IllegalStateException("lost"));
        assertEquals("some.error.key", refusal("activate").getMessage());
    }

    @Test
    public void aFailedLicenceCheckKeepsItsCodeForTheScreen() {
        managerThrows(new QException(QExceptionCode.E6007));
        QGwtException e = refusal("check");
        assertEquals("error.6007", e.getMessage());
        assertEquals(6007, e.getErrorCode());
    }
}
