/*
 * Calls UserServlet.doGet against an H2 central schema bound in JNDI, filled with three users,
 * their attribute values and their selected branches. The servlet writes a JSON array of users.
 * The tests check its field order and its empty-string defaults, filtering by the department and
 * branch parameters, and that a failed lookup gives status 500 with an empty body. Every JNDI
 * binding is removed after each test, so no test sees another's data source.
 */
package com.raltarel.qp.json.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;
import com.raltarel.qp.testsupport.ServletCall;

public class UserServletTest {

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Before
    public void tables() throws Exception {
        JdbcDataSource ds = Schemas.central("users028");
        JndiTestContext.bind("jdbc/qp_central", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO users(id, username, image_url, first_name, last_name) VALUES(1, 'ann', NULL, 'Ann', 'Lee'),"
                    + " (2, 'bo', 'bo.png', 'Bo', NULL), (3, 'cy', NULL, 'Cy', 'Ek')");
            // Users 1 and 2 are in loans and user 3 is in cards. Only user 1 has an email.
            s.execute("INSERT INTO user_data_value(id, user_id, user_data_id, parameter_value) VALUES(1, 1, 'label.department', 'loans'),"
                    + " (2, 1, 'label.email', 'ann@example.org'), (3, 2, 'label.department', 'loans'), (4, 3, 'label.department', 'cards')");
            // Users 1 and 3 have selected branch 7, and user 2 has branch 8.
            s.execute("INSERT INTO user_selected_branch(user_id, branch_id) VALUES(1, 7), (2, 8), (3, 7)");
        }
    }

    private String get(String department, String branchId) throws Exception {
        ServletCall call = new ServletCall();
        // A null argument leaves the parameter out entirely, whereas an empty string sends it
        // empty.
        if (department != null) call.params.put("department", department);
        if (branchId != null) call.params.put("branchId", branchId);
        new UserServlet().doGet(call.request(), call.response());
        return call.body.toString();
    }

    @Test
    public void listsAllUsersWithEmptyStringsForMissingAttributes() throws Exception {
        // An empty branchId is sent, yet all three users come back, so an empty value does not
        // filter.
        String json = get(null, "");
        // Missing image, phone and availability values appear as empty strings, while email and
        // department come from the attribute rows.
        assertTrue(json, json.startsWith("[{\"id\":1,\"userName\":\"ann\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"imageUrl\":\"\","
                + "\"mobilePhone\":\"\",\"email\":\"ann@example.org\",\"department\":\"loans\",\"available\":\"\"}"));
        // Splitting on the userName key gives one more piece than there are users, so three users
        // give four pieces.
        assertEquals(3, json.split("\"userName\"").length - 1);
    }

    @Test
    public void filtersByDepartmentByBranchOrByBoth() throws Exception {
        // Department loans matches users 1 and 2.
        assertTrue(get("loans", null).matches("\\[\\{\"id\":1,.*\\},\\{\"id\":2,.*\\}\\]"));
        // Branch 7 matches users 1 and 3.
        assertTrue(get(null, "7").matches("\\[\\{\"id\":1,.*\\},\\{\"id\":3,.*\\}\\]"));
        // Both filters together match only user 1. The pattern [^{]* keeps the match to a single
        // object.
        assertTrue(get("loans", "7").matches("\\[\\{\"id\":1,[^{]*\\}\\]"));
    }

    @Test
    public void aLookupFailureIsAnsweredWithAnErrorAndNoList() throws Exception {
        // Removes the data source so that the servlet's lookup fails.
        JndiTestContext.unbindAll();
        ServletCall call = new ServletCall();
        new UserServlet().doGet(call.request(), call.response());
        // The failure is answered with status 500 and nothing written, rather than an empty list.
        assertEquals(500, call.status);
        assertEquals("", call.body.toString());
    }
}
