package com.raltarel.qp.branches;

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

public class BranchServletTest {

    private final JdbcDataSource ds = JndiTestContext.h2("branches018");

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Before
    public void tables() throws Exception {
        JndiTestContext.bind("jdbc/qp_central", ds);
        sql("DROP ALL OBJECTS",
            "CREATE TABLE branch(id INT, name VARCHAR, branch_prefix VARCHAR, timezone VARCHAR, enabled VARCHAR, branch_profile_id INT)",
            "CREATE TABLE branch_parameter_value(branch_id INT, branch_parameter_id VARCHAR, parameter_value VARCHAR)",
            "CREATE TABLE branch_group(id INT, name VARCHAR, parent_id INT)",
            "CREATE TABLE branch_group_branch(branch_group_id INT, branch_id INT)",
            "CREATE TABLE branch_profiles(id INT)", "CREATE TABLE service_groups(id INT, branch_profile_id INT)",
            "CREATE TABLE service_group_service(service_group_id INT, service_id INT)",
            "CREATE TABLE service_definitions(id INT, internal_name VARCHAR, external_name VARCHAR, internal_description VARCHAR, external_description VARCHAR, target_tx_time INT)",
            "INSERT INTO branch VALUES(1, 'North', 'N', 'Europe/Stockholm', 'true', 7)",
            "INSERT INTO branch_parameter_value VALUES(1, 'label.city', 'Umea'), (1, 'label.postcode', '90100'), (1, 'label.unknown', 'x')");
    }

    private void sql(String... statements) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    private String get(javax.servlet.http.HttpServlet servlet) throws Exception {
        ServletCall call = new ServletCall();
        servlet.getClass().getDeclaredMethod("doGet", javax.servlet.http.HttpServletRequest.class,
                javax.servlet.http.HttpServletResponse.class).invoke(servlet, call.request(), call.response());
        return call.body.toString();
    }

    @Test
    public void listsBranchesWithTheirAddressParametersAndServesTheCacheUntilItExpires() throws Exception {
        BranchServlet servlet = new BranchServlet();
        servlet.init(ServletCall.config("cacheTime", "300"));
        String json = get(servlet);
        assertTrue(json, json.startsWith("[{\"id\":1,\"name\":\"North\",\"branchPrefix\":\"N\""));
        assertTrue(json, json.contains("\"addressZip\":\"90100\"") && json.contains("\"addressCity\":\"Umea\""));

        sql("INSERT INTO branch VALUES(2, 'South', 'S', 'UTC', 'false', 7)");
        assertEquals(json, get(servlet));
        servlet.init(ServletCall.config("cacheTime", "-1"));
        assertTrue(get(servlet).contains("\"name\":\"South\""));
    }

    @Test
    public void buildsTheGroupTreeWithEachBranchAndTheServicesOfItsProfile() throws Exception {
        sql("INSERT INTO branch_group VALUES(10, 'Country', NULL), (11, 'Region', 10)",
            "INSERT INTO branch_group_branch VALUES(11, 1)",
            "INSERT INTO branch_profiles VALUES(7)", "INSERT INTO service_groups VALUES(5, 7)",
            "INSERT INTO service_group_service VALUES(5, 3)",
            "INSERT INTO service_definitions VALUES(3, 'loans', 'Loans', 'i', 'e', 600)");
        BranchHierarchyServlet servlet = new BranchHierarchyServlet();
        servlet.init(ServletCall.config("cacheTime", "300"));
        String json = get(servlet);
        assertTrue(json, json.startsWith("[{\"id\":10,\"name\":\"Country\",\"branches\":[],\"groups\":[{\"id\":11,\"name\":\"Region\",\"branches\":[{\"id\":1"));
        assertTrue(json, json.contains("\"addressCity\":\"Umea\""));
        assertTrue(json, json.contains("\"services\":[{\"id\":3,\"internalName\":\"loans\""));
    }
}
