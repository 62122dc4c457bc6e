/*
 * Tests MobileRealm through a Shiro DefaultSecurityManager built over it for every login.
 * configure() injects a proxy CentralSystemManager whose parameter look-ups give the user name
 * "mobile" and a chosen password. The tests check a good sign-in, refusal of a wrong password or
 * other name, refusal while the password is empty, and a service-unavailable error when nothing
 * was injected. assertRefused requires the exact exception class, not a subclass.
 */
package com.raltarel.qp.mobile.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;

import java.lang.reflect.Proxy;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.Test;

/** The mobile API signs in the one account configured by mobile.api.user and mobile.api.pass. */
public class MobileRealmTest {

    /**
     * JUnit makes a new test object per test, so each test starts with a realm that has had
     * nothing injected.
     */
    private final MobileRealm realm = new MobileRealm();

    @Test
    public void theConfiguredAccountSignsIn() throws Exception {
        configure();
        Subject subject = login("mobile", "s3cret");
        assertTrue(subject.isAuthenticated());
        assertEquals("mobile", subject.getPrincipal());
    }

    @Test
    public void aWrongPasswordOrAnyOtherNameIsRefused() throws Exception {
        configure();
        assertRefused(IncorrectCredentialsException.class, "mobile", "guess");
        // "Mobile" differs from "mobile" only by case and is still an unknown account, so the name
        // match is case-sensitive.
        assertRefused(UnknownAccountException.class, "Mobile", "s3cret");
    }

    @Test
    public void whileNoPasswordIsSetNobodySignsIn() throws Exception {
        configure("");
        // With an empty configured password even an empty password is refused, and as an unknown
        // account rather than bad credentials.
        assertRefused(UnknownAccountException.class, "mobile", "");
    }

    @Test
    public void withoutTheCentralSystemManagerNobodySignsIn() throws Exception {
        // Without configure() the realm has no central system manager and throws a plain
        // AuthenticationException with the message key error.login.serviceUnavailable.
        AuthenticationException e = assertRefused(AuthenticationException.class, "mobile", "s3cret");
        assertEquals("error.login.serviceUnavailable", e.getMessage());
    }

    private AuthenticationException assertRefused(Class<? extends AuthenticationException> type, String user, String password) {
        try {
            login(user, password);
            fail(user + " must not sign in");
            return null;
        } catch (AuthenticationException e) {
            // Compares classes exactly, so a subclass of the expected exception fails the test.
            assertEquals(type, e.getClass());
            return e;
        }
    }

    private Subject login(String user, String password) {
        // Builds the subject straight from its own security manager, with no global Shiro state
        // set.
        Subject subject = new Subject.Builder(new DefaultSecurityManager(realm)).buildSubject();
        subject.login(new UsernamePasswordToken(user, password));
        return subject;
    }

    private void configure() throws Exception {
        configure("s3cret");
    }

    private void configure(String password) throws Exception {
        // Every method of the proxy returns a new SystemParameterJpa: "mobile" when the first
        // argument is "mobile.api.user", else the given password.
        CentralJpa.inject(realm, "centralSystemManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CentralSystemManager.class }, (p, m, a) -> {
                    SystemParameterJpa parameter = new SystemParameterJpa();
                    parameter.setValue("mobile.api.user".equals(a[0]) ? "mobile" : password);
                    return parameter;
                }));
    }
}
