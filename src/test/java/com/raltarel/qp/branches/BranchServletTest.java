/*
 * Runs the branch servlet and the branch hierarchy servlet against an H2 central schema bound as
 * jdbc/qp_central in a test JNDI context. Each servlet's doGet is called reflectively and the
 * response body is read as JSON text. Setup inserts one enabled branch and three parameter values
 * for it; city and postcode must show up as addressCity and addressZip. The first case checks that
 * a branch inserted later stays hidden while the cached response is served, and appears once the
 * cache time is set to -1. The second case builds a two-level group tree and the services of the
 * branch's profile 7.
 */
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
import com.raltarel.qp.testsupport.Schemas;
import com.raltarel.qp.testsupport.ServletCall;

public class BranchServletTest {

    /**
     * Set before each case; sql runs every statement against it.
     */
    private JdbcDataSource ds;

    @After
    public void unbind() {
        // Removes every binding, so the next case binds its own data source under the same name.
        JndiTestContext.unbindAll();
    }

    @Before
    public void tables() throws Exception {
        ds = Schemas.central("branches018");
        JndiTestContext.bind("jdbc/qp_central", ds);
        // Branch 1 refers to branch profile 7, which the hierarchy case inserts to link its
        // service group to the branch.
        sql(branch(1, "North", "N", "Europe/Stockholm", true),
            "INSERT INTO branch_parameter_value(id, branch_id, branch_parameter_id, parameter_value) VALUES(1, 1, 'label.city', 'Umea'),"
                + " (2, 1, 'label.postcode', '90100'), (3, 1, 'label.unknown', 'x')");
    }

    /**
     * Builds the INSERT by plain concatenation, so names, prefixes and time zones must not contain
     * quotes. The branch profile, equipment profile and queue agent columns are always 7, 1 and
     * 'central'.
     */
    private static String branch(int id, String name, String prefix, String timezone, boolean enabled) {
        return "INSERT INTO branch(id, name, branch_prefix, timezone, enabled, branch_profile_id, equipment_profile_id, queue_agent_id)"
                + " VALUES(" + id + ", '" + name + "', '" + prefix + "', '" + timezone + "', " + enabled + ", 7, 1, 'central')";
    }

    private void sql(String... statements) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Statements run in the order given on one connection, and try-with-resources closes
            // both the statement and the connection.
            for (String q : statements) s.execute(q);
        }
    }

    private String get(javax.servlet.http.HttpServlet servlet) throws Exception {
        ServletCall call = new ServletCall();
        // doGet is protected in HttpServlet, so it is reached by reflection. getDeclaredMethod
        // looks only at the servlet's own class, so each servlet under test must declare doGet
        // itself.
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

        sql(branch(2, "South", "S", "UTC", false));
        // Branch 2 is now in the database, yet the body must equal the first one, so it comes from
        // the cache.
        assertEquals(json, get(servlet));
        // Initialising again with cacheTime -1 makes the next call read the database and list
        // South.
        servlet.init(ServletCall.config("cacheTime", "-1"));
        assertTrue(get(servlet).contains("\"name\":\"South\""));
    }

    @Test
    public void buildsTheGroupTreeWithEachBranchAndTheServicesOfItsProfile() throws Exception {
        sql("INSERT INTO branch_group(id, name, parent_id) VALUES(10, 'Country', NULL), (11, 'Region', 10)",
            "INSERT INTO branch_group_branch(branch_group_id, branch_id) VALUES(11, 1)",
            "INSERT INTO branch_profiles(id, name) VALUES(7, 'Standard')",
            "INSERT INTO service_groups(id, queuing_type, branch_profile_id, defaultqueue_id) VALUES(5, 0, 7, 1)",
            "INSERT INTO service_group_service(service_group_id, service_id) VALUES(5, 3)",
            "INSERT INTO service_definitions(id, internal_name, external_name, internal_description, external_description, target_tx_time,"
                + " tickettemplate_id) VALUES(3, 'loans', 'Loans', 'i', 'e', 600, 1)");
        BranchHierarchyServlet servlet = new BranchHierarchyServlet();
        servlet.init(ServletCall.config("cacheTime", "300"));
        String json = get(servlet);
        // Group 10 has no branches of its own and holds group 11, which holds branch 1, so the
        // array opens with Country and an empty branch list.
        assertTrue(json, json.startsWith("[{\"id\":10,\"name\":\"Country\",\"branches\":[],\"groups\":[{\"id\":11,\"name\":\"Region\",\"branches\":[{\"id\":1"));
        assertTrue(json, json.contains("\"addressCity\":\"Umea\""));
        // Branch 1 uses profile 7, which owns service group 5, which holds service 3; that chain
        // is what puts loans into the branch's services.
        assertTrue(json, json.contains("\"services\":[{\"id\":3,\"internalName\":\"loans\""));
    }
}
