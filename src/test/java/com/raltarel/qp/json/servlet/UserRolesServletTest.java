/*
 * Calls one UserRolesServlet instance twice: first with branch 7, which returns the single
 * user-role row as a JSON array, then with no branchId. The second call must get status 400 and an
 * empty body, proving nothing from the first request carries over in the shared instance.
 */
package com.raltarel.qp.json.servlet;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;
import com.raltarel.qp.testsupport.ServletCall;

public class UserRolesServletTest {

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Test
    public void aRequestWithoutBranchGetsAnErrorAndNotTheRolesOfTheBranchAskedBefore() throws Exception {
        JdbcDataSource ds = Schemas.central("userroles028");
        // All four rows are needed for the one entry: user 1 'ann', role 3 'staff', the user-role
        // link and ann's selected branch 7.
        JndiTestContext.bind("jdbc/qp_central", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO users(id, username) VALUES(1, 'ann')");
            s.execute("INSERT INTO sys_roles(id, name) VALUES(3, 'staff')");
            s.execute("INSERT INTO users_roles(user_id, role_id) VALUES(1, 3)");
            s.execute("INSERT INTO user_selected_branch(user_id, branch_id) VALUES(1, 7)");
        }
        // The same instance serves both requests, so a value kept from the first would show up in
        // the second.
        UserRolesServlet servlet = new UserRolesServlet();
        ServletCall first = new ServletCall();
        first.params.put("branchId", "7");
        servlet.doGet(first.request(), first.response());
        assertEquals("[{\"branchId\":7,\"userId\":1,\"userName\":\"ann\",\"roleId\":3,\"roleName\":\"staff\"}]", first.body.toString());

        ServletCall second = new ServletCall();
        servlet.doGet(second.request(), second.response());
        assertEquals(400, second.status);
        // An empty body: the 400 carries no roles at all, not even an empty array.
        assertEquals("", second.body.toString());
    }
}
