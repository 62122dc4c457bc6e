/*
 * Each test gets an H2 central schema from Schemas.central, bound as jdbc/qp_central and seeded
 * with two customers and two users that have one role and different selected branches. The
 * servlets run through a reflective doGet call with a ServletCall, and the text written to its
 * body is returned. The tests show that request parameters act as column filters that combine,
 * that unknown parameter names match nothing, and that custom columns and the JSON
 * customproperties end up together in properties.
 */
package com.raltarel.qp.notification.json.servlet;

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

public class CustomerServletTest {

    /**
     * Kept so single tests can insert further rows before calling a servlet.
     */
    private JdbcDataSource ds;

    @After
    public void unbind() {
        // Runs after each test, so the next test's bind starts from an empty context.
        JndiTestContext.unbindAll();
    }

    @Before
    public void tables() throws Exception {
        ds = Schemas.central("notif032");
        JndiTestContext.bind("jdbc/qp_central", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Customer 1 has both a custom column and JSON properties; customer 2 shares the last
            // name, so it must be excluded by the card number.
            s.execute("INSERT INTO customer(id, first_name, last_name, card_number, custom_field1, customproperties) VALUES"
                    + "(1, 'Ann', 'Lee', 'C1', 'gold', '{\"phoneNumber\":\"+46700\"}'), (2, 'Bo', 'Lee', 'C2', NULL, '{}')");
            s.execute("INSERT INTO users(id, username) VALUES(5, 'clerk'), (6, 'boss')");
            s.execute("INSERT INTO sys_roles(id, name) VALUES(1, 'Staff')");
            s.execute("INSERT INTO users_roles(user_id, role_id) VALUES(5, 1), (6, 1)");
            s.execute("INSERT INTO user_selected_branch(user_id, branch_id) VALUES(5, 3), (6, 4)");
        }
    }

    /**
     * doGet is protected on HttpServlet, so it is reached by reflection; getDeclaredMethod finds
     * only methods declared on the servlet's own class, so the servlet must override doGet.
     */
    private String get(javax.servlet.http.HttpServlet servlet, ServletCall call) throws Exception {
        servlet.getClass().getDeclaredMethod("doGet", javax.servlet.http.HttpServletRequest.class,
                javax.servlet.http.HttpServletResponse.class).invoke(servlet, call.request(), call.response());
        return call.body.toString();
    }

    @Test
    public void findsCustomersByTheGivenColumnsWithTheirCustomFieldsInTheProperties() throws Exception {
        ServletCall call = new ServletCall();
        // Lee alone matches customers 1 and 2; adding card C1 leaves only 1, so the filters
        // combine with AND.
        call.params.put("last_name", "Lee");
        call.params.put("card_number", "C1");
        String json = get(new CustomerServlet(), call);
        assertTrue(json, json.startsWith("[{\"id\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"cardNumber\":\"C1\",\"properties\":{"));
        assertTrue(json, json.contains("\"phoneNumber\":\"+46700\"") && json.contains("\"custom_field1\":\"gold\""));
        assertTrue(json, !json.contains("\"id\":2"));
    }

    @Test
    public void aCustomerWithoutCustomPropertiesIsFound() throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // A NULL customproperties must not drop the row.
            s.execute("INSERT INTO customer(id, first_name, last_name, customproperties) VALUES(3, 'Cy', 'Moe', NULL)");
        }
        ServletCall call = new ServletCall();
        call.params.put("last_name", "Moe");
        assertTrue(get(new CustomerServlet(), call).startsWith("[{\"id\":3,"));
    }

    @Test
    public void aParameterNameThatIsNoPlainColumnNameFindsNothing() throws Exception {
        ServletCall call = new ServletCall();
        // A name that is not a plain column matches nothing, giving an empty array instead of
        // every row.
        call.params.put("1=1 OR last_name", "Lee");
        assertEquals("[]", get(new CustomerServlet(), call));
    }

    @Test
    public void listsTheUsersAndRolesOfTheRequestedBranchOnly() throws Exception {
        ServletCall call = new ServletCall();
        call.params.put("branchId", "3");
        // Only user 5 has branch 3 selected; user 6 on branch 4 is left out, and a request without
        // branchId returns an empty array.
        assertEquals("[{\"branchId\":3,\"userId\":5,\"userName\":\"clerk\",\"roleId\":1,\"roleName\":\"Staff\"}]",
                get(new UserRolesServlet(), call));
        assertEquals("[]", get(new UserRolesServlet(), new ServletCall()));
    }
}
