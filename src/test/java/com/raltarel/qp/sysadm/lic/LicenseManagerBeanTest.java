/*
 * Checks which QException code the central licence check raises for each licence state, with a
 * proxy LimeSingleton injected per test. The static validationTime is shared by all instances, so
 * it is reset before every test.
 */
package com.raltarel.qp.sysadm.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.core.lic.LicenseManagerException.LicenseExceptionCause;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.lic.singleton.LimeSingleton;
import com.raltarel.qp.sysadm.lic.singleton.LimeSingletonBean;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;

/** The central licence check refuses every state short of an activated, valid licence. */
public class LicenseManagerBeanTest {

    private final LicenseManagerBean bean = new LicenseManagerBean();

    @Before
    public void setUp() {
        // Static, so a value left by another test would otherwise carry over.
        LicenseManagerBean.validationTime = 0;
    }

    @Test
    public void noLicenceIsRefusedWithE6008OnEveryCall() throws Exception {
        // A LimeSingletonBean with nothing set on it.
        CentralJpa.inject(bean, "limeSingleton", new LimeSingletonBean());
        assertRefused(QExceptionCode.E6008);
        assertRefused(QExceptionCode.E6008);
        // Two refusals still leave validationTime at 0, so a refused check records no validation
        // time.
        assertEquals(0, LicenseManagerBean.validationTime);
    }

    @Test
    public void aLicenceNotActivatedIsRefusedWithE6003() throws Exception {
        // State 1 with no failure; the expected code is E6003.
        CentralJpa.inject(bean, "limeSingleton", lime(1, null));
        assertRefused(QExceptionCode.E6003);
    }

    @Test
    public void otherLicensingFailuresAreRefusedWithE6000NamingTheCause() throws Exception {
        CentralJpa.inject(bean, "limeSingleton", lime(0, LicenseExceptionCause.LICENSE_SYSTEM_NOT_STARTED));
        // Any LicenseManagerException raised by the singleton is expected to surface as E6000,
        // with the cause's name as its only parameter.
        QException e = assertRefused(QExceptionCode.E6000);
        assertEquals(java.util.Arrays.asList("LICENSE_SYSTEM_NOT_STARTED"), e.getParameters());
    }

    private QException assertRefused(QExceptionCode code) {
        // Returns the raised exception so callers can inspect its parameters; the return after
        // fail is never reached, since fail throws.
        try {
            bean.checkLicense();
            fail("the licence check must refuse");
            return null;
        } catch (QException e) {
            assertEquals(code, e.getQExceptionCode());
            return e;
        }
    }

    /**
     * When a failure is given, every call throws it. Otherwise only getState answers, and any
     * other call fails the test, so the check must decide from the state alone.
     */
    private LimeSingleton lime(int state, LicenseExceptionCause failure) {
        return (LimeSingleton) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LimeSingleton.class },
                (p, m, a) -> {
                    if (failure != null) {
                        throw new LicenseManagerException(failure);
                    }
                    if ("getState".equals(m.getName())) {
                        return state;
                    }
                    throw new AssertionError("not reached before the state check: " + m.getName());
                });
    }
}
