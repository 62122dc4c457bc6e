/*
 * Fills H2 copies of the agent schema, and in one test the central schema, then asks a
 * QPAgentShiroRealm to authenticate and authorize. On the agent schema, users, user_permissions
 * and user_branches drive the result. Permissions stored without an instance are expected to apply
 * only on the user's branches, and a stored instance is kept. A permission without a colon acts as
 * a role. With CENTRAL_AUTH set in Shiro's ThreadContext, the realm is expected to read roles,
 * modules, applications and selected branches from the central data source. The refused cases
 * check the exact exception class.
 */
package com.raltarel.qp.core.aaa.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ThreadContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

import com.raltarel.qp.testsupport.Schemas;

public class QPAgentShiroRealmTest {

    private QPAgentShiroRealm realm;

    @Before
    public void usersTables() throws Exception {
        JdbcDataSource agentDb = Schemas.agent("realm022");
        try (Connection c = agentDb.getConnection(); Statement s = c.createStatement()) {
            // The locked user has no password, so no token can match it.
            s.execute("INSERT INTO users(id, username, password) VALUES(1, 'clerk', 'secret'), (2, 'locked', NULL)");
            // workstation:serve has no instance part, reception:view:9 names branch 9, and monitor
            // has no colon at all.
            s.execute("INSERT INTO user_permissions(id, user_id, permission) VALUES(1, 1, 'workstation:serve'), (2, 1, 'reception:view:9'),"
                    + " (3, 1, 'monitor')");
            // The branch column holds text, here '3' and '4'.
            s.execute("INSERT INTO user_branches(id, user_id, branch) VALUES(1, 1, '3'), (2, 1, '4')");
        }
        realm = new QPAgentShiroRealm();
        realm.setDataSource(agentDb);
    }

    private void refused(UsernamePasswordToken token, Class<? extends AuthenticationException> expected) {
        try {
            realm.getAuthenticationInfo(token);
            fail("accepted " + token.getUsername());
        } catch (AuthenticationException e) {
            // The class is compared exactly, so a subclass of the expected exception does not
            // pass.
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void authenticatesAgainstTheUsersTableIgnoringTheCaseOfTheName() {
        AuthenticationInfo info = realm.getAuthenticationInfo(new UsernamePasswordToken("Clerk", "secret"));
        // "Clerk" finds the row 'clerk', and the principal is expected to be the stored lower-case
        // name.
        assertEquals("clerk", info.getPrincipals().getPrimaryPrincipal());
    }

    @Test
    public void refusesAWrongPasswordAnUnknownUserAndAUserWithoutPassword() {
        refused(new UsernamePasswordToken("clerk", "guess"), IncorrectCredentialsException.class);
        refused(new UsernamePasswordToken("nobody", "secret"), UnknownAccountException.class);
        // A user with a NULL password is expected to fail with the plain AuthenticationException,
        // not one of its subclasses.
        refused(new UsernamePasswordToken("locked", ""), AuthenticationException.class);
    }

    @Test
    public void oldStyleRoleRightPermissionsApplyToTheUsersBranchesOnly() {
        PrincipalCollection clerk = realm.getAuthenticationInfo(new UsernamePasswordToken("clerk", "secret")).getPrincipals();
        // workstation:serve has no branch of its own, so it gets the user's branches 3 and 4: 4 is
        // permitted and 5 is not.
        assertTrue(realm.isPermitted(clerk, "workstation:serve:4"));
        assertFalse(realm.isPermitted(clerk, "workstation:serve:5"));
        // reception:view keeps its stored branch 9 and does not get 3 or 4.
        assertTrue(realm.isPermitted(clerk, "reception:view:9"));
        assertFalse(realm.isPermitted(clerk, "reception:view:3"));
        assertTrue(realm.hasRole(clerk, "monitor"));
    }

    @Test
    public void centralAuthorizationGivesModulesOnTheSelectedBranchesOrEveryBranchForABranchAgnosticModule() throws Exception {
        // In the central data, clerk has role 10 with the workstation module, and admin has role
        // 20 with workstation and config. workstation belongs to branchapp, whose branch_app is
        // TRUE, and config to adminapp, whose branch_app is FALSE. Only clerk has selected
        // branches, 3 and 4.
        JdbcDataSource centralDb = Schemas.central("realm022central");
        try (Connection c = centralDb.getConnection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO users(id, username, password) VALUES(1, 'clerk', 'c'), (2, 'admin', 'a')");
            s.execute("INSERT INTO users_roles(user_id, role_id) VALUES(1, 10), (2, 20)");
            s.execute("INSERT INTO role_modules(role_id, module_id) VALUES(10, 'workstation'), (20, 'workstation'), (20, 'config')");
            s.execute("INSERT INTO applications(id, branch_app, enabled) VALUES('branchapp', TRUE, 1), ('adminapp', FALSE, 1)");
            s.execute("INSERT INTO application_modules(id, application_id, is_distributed, enabled, view_index)"
                    + " VALUES('workstation', 'branchapp', 0, 1, 0), ('config', 'adminapp', 0, 1, 0)");
            s.execute("INSERT INTO user_selected_branch(user_id, branch_id) VALUES(1, 3), (1, 4)");
        }
        realm.setCentralDataSource(centralDb);
        // The flag lives in Shiro's thread-bound context, so it is removed in finally to keep
        // later tests on the same thread off the central path.
        ThreadContext.put("CENTRAL_AUTH", Boolean.TRUE);
        try {
            PrincipalCollection clerk = realm.getAuthenticationInfo(new UsernamePasswordToken("clerk", "c")).getPrincipals();
            assertTrue(realm.isPermitted(clerk, "workstation:serve:4"));
            assertFalse(realm.isPermitted(clerk, "workstation:serve:5"));
            PrincipalCollection admin = realm.getAuthenticationInfo(new UsernamePasswordToken("admin", "a")).getPrincipals();
            // admin has no selected branch, yet is expected to be permitted on branch 5.
            assertTrue(realm.isPermitted(admin, "workstation:serve:5"));
            assertTrue(realm.hasRole(admin, "config"));
        } finally {
            ThreadContext.remove("CENTRAL_AUTH");
        }
    }
}
