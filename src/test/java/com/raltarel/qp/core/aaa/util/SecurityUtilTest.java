/*
 * Checks SecurityUtil's reversible encryption of secrets and its branch permission checks against
 * the subject bound to the current thread. The permission test first calls with no subject bound,
 * then logs an account into a realm that grants one string permission and binds it, so the same
 * calls are judged against that grant. Cleanup unbinds both the subject and the security manager
 * so no later test finds a current user.
 */
package com.raltarel.qp.core.aaa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Test;

import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.exception.AAAExceptionCode;

public class SecurityUtilTest {

    @After
    public void unbind() {
        ThreadContext.unbindSubject();
        ThreadContext.unbindSecurityManager();
    }

    @Test
    public void encryptedSecretsDecryptBackAndUnreadableOnesAreRefused() throws Exception {
        // The stored form must differ from the plain text, and decrypt must give the plain text
        // back exactly.
        String stored = SecurityUtil.encrypt("ldap-bind-pw");
        assertNotEquals("ldap-bind-pw", stored);
        assertEquals("ldap-bind-pw", SecurityUtil.decrypt(stored));
        // Each of these inputs must raise AAAException with code E1442; fail(bad) names the input
        // if one decrypts without error.
        for (String bad : new String[] { "", "c2hvcnQ=" }) {
            try {
                SecurityUtil.decrypt(bad);
                fail(bad);
            } catch (AAAException e) {
                assertEquals(AAAExceptionCode.E1442, e.getCode());
            }
        }
    }

    @Test
    public void aSignedInUserNeedsTheOperationOnTheBranchWhileCallsWithoutUserPass() throws Exception {
        // With no subject bound to the thread, the check passes for any operation and branch.
        assertTrue(SecurityUtil.hasPermission("workstation", 5));

        // The anonymous realm gives every account the same authorization, whatever principals are
        // passed in.
        SimpleAccountRealm realm = new SimpleAccountRealm() {
            @Override
            protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
                SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
                // The granted string is made of the operation, a literal a and the branch id, so
                // branch 3 is allowed and branch 4 is not.
                info.addStringPermission("workstation:a:3");
                return info;
            }
        };
        realm.addAccount("clerk", "pw");
        DefaultSecurityManager manager = new DefaultSecurityManager(realm);
        Subject subject = new Subject.Builder(manager).buildSubject();
        subject.login(new UsernamePasswordToken("clerk", "pw"));
        // The subject is bound only after logging in through the manager it was built with, and
        // the calls below read it from the thread.
        ThreadContext.bind(subject);

        assertEquals("clerk", SecurityUtil.getCurrentUserName());
        assertTrue(SecurityUtil.hasPermission("workstation", 3));
        assertFalse(SecurityUtil.hasPermission("workstation", 4));
        try {
            // checkPermission refuses branch 4 with E1094 and records the name of the current user
            // in the exception.
            SecurityUtil.checkPermission("workstation", 4);
            fail();
        } catch (AAAException e) {
            assertEquals(AAAExceptionCode.E1094, e.getCode());
            assertEquals("clerk", e.getCurrentUserName());
        }
    }
}
