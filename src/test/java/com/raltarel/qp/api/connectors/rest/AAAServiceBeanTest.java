/*
 * Tests AAAServiceBean sign-in against a Shiro security manager whose SimpleAccountRealm holds one
 * account, named clerk. wire installs that manager globally, together with a UserManager proxy
 * that returns the clerk account, with module workstation and branch 3, only for the name clerk.
 * unwire removes the global manager so that later tests do not inherit it. The module and branch
 * checks read that same account.
 */
package com.raltarel.qp.api.connectors.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public class AAAServiceBeanTest {

    private final AAAServiceBean service = new AAAServiceBean();
    private final Account clerk = new Account();

    @After
    public void unwire() {
        SecurityUtils.setSecurityManager(null);
    }

    @Before
    public void wire() {
        SimpleAccountRealm realm = new SimpleAccountRealm("agentRealm");
        realm.addAccount("clerk", "pw");
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(realm));
        clerk.setModules(new HashSet<String>(Arrays.asList("workstation")));
        clerk.setBranchIds(new HashSet<Integer>(Arrays.asList(3)));
        service.setUserManager((UserManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserManager.class },
                (p, m, a) -> "getAccount".equals(m.getName()) && "clerk".equals(a[0]) ? clerk : null));
    }

    /**
     * Every refusal must carry E1101, whatever its reason.
     */
    private void refused(String user, String password) {
        try {
            service.authenticate(user, password);
            fail("accepted " + user);
        } catch (QException e) {
            assertEquals(QExceptionCode.E1101, e.getQExceptionCode());
        }
    }

    @Test
    public void aDatabaseUserSignsInAndGetsTheAccountOfTheUserManager() throws Exception {
        // assertSame shows that the service returns the user manager's own Account object.
        assertSame(clerk, service.authenticate("clerk", "pw"));
        assertTrue(service.hasModule("clerk", "workstation"));
        assertFalse(service.hasModule("clerk", "config"));
        assertTrue(service.hasBranch("clerk", 3));
        assertFalse(service.hasBranch("clerk", 4));
    }

    @Test
    public void refusesWrongCredentialsUnknownUsersAndMissingInput() {
        refused("clerk", "guess");
        refused("nobody", "pw");
        // A null password is refused with the same code, not with some other exception.
        refused("clerk", null);
    }
}
