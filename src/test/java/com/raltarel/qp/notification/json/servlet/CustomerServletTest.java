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
import com.raltarel.qp.testsupport.ServletCall;

public class CustomerServletTest {

    private final JdbcDataSource ds = JndiTestContext.h2("notif032");

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Before
    public void tables() throws Exception {
        JndiTestContext.bind("jdbc/qp_central", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE TABLE customer(id BIGINT, first_name VARCHAR, last_name VARCHAR, card_number VARCHAR, custom_field1 VARCHAR,"
                    + " custom_field2 VARCHAR, custom_field3 VARCHAR, custom_field4 VARCHAR, custom_field5 VARCHAR, customproperties VARCHAR)");
            s.execute("INSERT INTO customer VALUES(1, 'Ann', 'Lee', 'C1', 'gold', NULL, NULL, NULL, NULL, '{\"phoneNumber\":\"+46700\"}'),"
                    + " (2, 'Bo', 'Lee', 'C2', NULL, NULL, NULL, NULL, NULL, '{}')");
            s.execute("CREATE TABLE users(id BIGINT, username VARCHAR)");
            s.execute("CREATE TABLE sys_roles(id BIGINT, name VARCHAR)");
            s.execute("CREATE TABLE users_roles(user_id BIGINT, role_id BIGINT)");
            s.execute("CREATE TABLE user_selected_branch(user_id BIGINT, branch_id BIGINT)");
            s.execute("INSERT INTO users VALUES(5, 'clerk'), (6, 'boss')");
            s.execute("INSERT INTO sys_roles VALUES(1, 'Staff')");
            s.execute("INSERT INTO users_roles VALUES(5, 1), (6, 1)");
            s.execute("INSERT INTO user_selected_branch VALUES(5, 3), (6, 4)");
        }
    }

    private String get(javax.servlet.http.HttpServlet servlet, ServletCall call) throws Exception {
        servlet.getClass().getDeclaredMethod("doGet", javax.servlet.http.HttpServletRequest.class,
                javax.servlet.http.HttpServletResponse.class).invoke(servlet, call.request(), call.response());
        return call.body.toString();
    }

    @Test
    public void findsCustomersByTheGivenColumnsWithTheirCustomFieldsInTheProperties() throws Exception {
        ServletCall call = new ServletCall();
        call.params.put("last_name", "Lee");
        call.params.put("card_number", "C1");
        String json = get(new CustomerServlet(), call);
        assertTrue(json, json.startsWith("[{\"id\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"cardNumber\":\"C1\",\"properties\":{"));
        assertTrue(json, json.contains("\"phoneNumber\":\"+46700\"") && json.contains("\"custom_field1\":\"gold\""));
        assertTrue(json, !json.contains("\"id\":2"));
    }

    @Test
    public void aParameterNameThatIsNoPlainColumnNameFindsNothing() throws Exception {
        ServletCall call = new ServletCall();
        call.params.put("1=1 OR last_name", "Lee");
        assertEquals("[]", get(new CustomerServlet(), call));
    }

    @Test
    public void listsTheUsersAndRolesOfTheRequestedBranchOnly() throws Exception {
        ServletCall call = new ServletCall();
        call.params.put("branchId", "3");
        assertEquals("[{\"branchId\":3,\"userId\":5,\"userName\":\"clerk\",\"roleId\":1,\"roleName\":\"Staff\"}]",
                get(new UserRolesServlet(), call));
        assertEquals("[]", get(new UserRolesServlet(), new ServletCall()));
    }
}
