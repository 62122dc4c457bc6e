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

import com.raltarel.qp.testsupport.JndiTestContext;

public class QPAgentShiroRealmTest {

    private final JdbcDataSource agentDb = JndiTestContext.h2("realm022");
    private QPAgentShiroRealm realm;

    @Before
    public void usersTables() throws Exception {
        try (Connection c = agentDb.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE TABLE users(id INT, username VARCHAR, password VARCHAR)");
            s.execute("CREATE TABLE user_permissions(user_id INT, permission VARCHAR)");
            s.execute("CREATE TABLE user_branches(user_id INT, branch VARCHAR)");
            s.execute("INSERT INTO users VALUES(1, 'clerk', 'secret'), (2, 'locked', NULL)");
            s.execute("INSERT INTO user_permissions VALUES(1, 'workstation:serve'), (1, 'reception:view:9'), (1, 'monitor')");
            s.execute("INSERT INTO user_branches VALUES(1, '3'), (1, '4')");
        }
        realm = new QPAgentShiroRealm();
        realm.setDataSource(agentDb);
    }

    private void refused(UsernamePasswordToken token, Class<? extends AuthenticationException> expected) {
        try {
            realm.getAuthenticationInfo(token);
            fail("accepted " + token.getUsername());
        } catch (AuthenticationException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void authenticatesAgainstTheUsersTableIgnoringTheCaseOfTheName() {
        AuthenticationInfo info = realm.getAuthenticationInfo(new UsernamePasswordToken("Clerk", "secret"));
        assertEquals("clerk", info.getPrincipals().getPrimaryPrincipal());
    }

    @Test
    public void refusesAWrongPasswordAnUnknownUserAndAUserWithoutPassword() {
        refused(new UsernamePasswordToken("clerk", "guess"), IncorrectCredentialsException.class);
        refused(new UsernamePasswordToken("nobody", "secret"), UnknownAccountException.class);
        refused(new UsernamePasswordToken("locked", ""), AuthenticationException.class);
    }

    @Test
    public void oldStyleRoleRightPermissionsApplyToTheUsersBranchesOnly() {
        PrincipalCollection clerk = realm.getAuthenticationInfo(new UsernamePasswordToken("clerk", "secret")).getPrincipals();
        assertTrue(realm.isPermitted(clerk, "workstation:serve:4"));
        assertFalse(realm.isPermitted(clerk, "workstation:serve:5"));
        assertTrue(realm.isPermitted(clerk, "reception:view:9"));
        assertFalse(realm.isPermitted(clerk, "reception:view:3"));
        assertTrue(realm.hasRole(clerk, "monitor"));
    }

    @Test
    public void centralAuthorizationGivesModulesOnTheSelectedBranchesOrEveryBranchForABranchAgnosticModule() throws Exception {
        JdbcDataSource centralDb = JndiTestContext.h2("realm022central");
        try (Connection c = centralDb.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE TABLE users(id INT, username VARCHAR, password VARCHAR)");
            s.execute("CREATE TABLE users_roles(user_id INT, role_id INT)");
            s.execute("CREATE TABLE role_modules(role_id INT, module_id VARCHAR)");
            s.execute("CREATE TABLE applications(id VARCHAR, branch_app BOOLEAN)");
            s.execute("CREATE TABLE application_modules(id VARCHAR, application_id VARCHAR)");
            s.execute("CREATE TABLE user_selected_branch(user_id INT, branch_id INT)");
            s.execute("INSERT INTO users VALUES(1, 'clerk', 'c'), (2, 'admin', 'a')");
            s.execute("INSERT INTO users_roles VALUES(1, 10), (2, 20)");
            s.execute("INSERT INTO role_modules VALUES(10, 'workstation'), (20, 'workstation'), (20, 'config')");
            s.execute("INSERT INTO applications VALUES('branchapp', TRUE), ('adminapp', FALSE)");
            s.execute("INSERT INTO application_modules VALUES('workstation', 'branchapp'), ('config', 'adminapp')");
            s.execute("INSERT INTO user_selected_branch VALUES(1, 3), (1, 4)");
        }
        realm.setCentralDataSource(centralDb);
        ThreadContext.put("CENTRAL_AUTH", Boolean.TRUE);
        try {
            PrincipalCollection clerk = realm.getAuthenticationInfo(new UsernamePasswordToken("clerk", "c")).getPrincipals();
            assertTrue(realm.isPermitted(clerk, "workstation:serve:4"));
            assertFalse(realm.isPermitted(clerk, "workstation:serve:5"));
            PrincipalCollection admin = realm.getAuthenticationInfo(new UsernamePasswordToken("admin", "a")).getPrincipals();
            assertTrue(realm.isPermitted(admin, "workstation:serve:5"));
            assertTrue(realm.hasRole(admin, "config"));
        } finally {
            ThreadContext.remove("CENTRAL_AUTH");
        }
    }
}
