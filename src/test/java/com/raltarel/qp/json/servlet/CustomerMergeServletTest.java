/*
 * Tests CustomerMergeServlet over three H2 databases bound under the JNDI names jdbc/qp_central,
 * jdbc/qp_calendar and jdbc/statDB. Before each test, customer 2 is referenced once in every
 * database; merge() posts primary 1, secondary 2 and user admin straight to doPost. The tests
 * check that each reference moves to 1 and that customer 2 gets a timestamp and a mergedInto
 * property. A last test breaks the stat database and finds nothing changed anywhere. unbindAll
 * after each test clears the JNDI names.
 */
package com.raltarel.qp.json.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;
import com.raltarel.qp.testsupport.ServletCall;

public class CustomerMergeServletTest {

    private JdbcDataSource central;
    private JdbcDataSource calendar;
    private JdbcDataSource stat;

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Before
    public void tables() throws Exception {
        central = Schemas.central("merge028central");
        calendar = Schemas.calendar("merge028calendar");
        stat = Schemas.stat("merge028stat");
        JndiTestContext.bind("jdbc/qp_central", central);
        JndiTestContext.bind("jdbc/qp_calendar", calendar);
        JndiTestContext.bind("jdbc/statDB", stat);
        // Customer 2 appears in central's appointment_customer, calendar's appointment_customer,
        // stat's dim_visit.custom_5 (as the string '2') and fact_appointment.customer_id.
        sql(central, "INSERT INTO customer(id, customproperties) VALUES(1, '{}'), (2, '{\"a\":1}')",
                "INSERT INTO appointment_customer(appointmentjpa_id, customerids) VALUES(4, 2)");
        sql(calendar, "INSERT INTO appointment_customer(appointment_id, customers) VALUES(4, 2)");
        sql(stat, "INSERT INTO dim_visit(custom_5) VALUES('2')", "INSERT INTO fact_appointment(customer_id) VALUES(2)");
    }

    private static void sql(JdbcDataSource ds, String... statements) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    /**
     * Returns column 1 of the first row as a string; each query used here returns one row.
     */
    private static String one(JdbcDataSource ds, String query) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            rs.next();
            return rs.getString(1);
        }
    }

    private void merge() throws Exception {
        ServletCall call = new ServletCall();
        call.params.put("primary", "1");
        call.params.put("secondary", "2");
        call.params.put("user", "admin");
        new CustomerMergeServlet().doPost(call.request(), call.response());
    }

    @Test
    public void movesTheSecondaryCustomersReferencesToThePrimaryInAllThreeDatabases() throws Exception {
        merge();
        assertEquals("1", one(central, "SELECT customerIds FROM appointment_customer"));
        // The merge stamps customer 2 with an interaction timestamp that ends in a +0000 offset.
        assertTrue(one(central, "SELECT interaction_timestamp FROM customer WHERE id=2").endsWith("+0000"));
        assertEquals("1", one(calendar, "SELECT customers FROM appointment_customer"));
        assertEquals("1", one(stat, "SELECT custom_5 FROM dim_visit"));
        assertEquals("1", one(stat, "SELECT customer_id FROM fact_appointment"));
    }

    @Test
    public void marksTheSecondaryCustomerAsMergedIntoThePrimary() throws Exception {
        // Replaces the {"a":1} set above with an empty object, so mergedInto is the only property
        // to find.
        sql(central, "UPDATE customer SET customproperties = '{}' WHERE id=2");
        merge();
        // Read as JSON, mergedInto holds the primary id as the string "1".
        Map<?, ?> properties = new ObjectMapper().readValue(one(central, "SELECT customproperties FROM customer WHERE id=2"), Map.class);
        assertEquals("1", properties.get("mergedInto"));
    }

    @Test
    public void aSecondaryCustomerWithoutPropertiesIsMarkedToo() throws Exception {
        // Even with NULL properties the merge writes a JSON object that carries mergedInto.
        sql(central, "UPDATE customer SET customproperties = NULL WHERE id=2");
        merge();
        assertTrue(one(central, "SELECT customproperties FROM customer WHERE id=2").contains("\"mergedInto\":\"1\""));
    }

    @Test
    public void aFailureInTheStatisticsDatabaseRollsBackCentralAndCalendar() throws Exception {
        // With fact_appointment gone the stat update fails, yet merge() returns normally. Central,
        // calendar and stat's dim_visit all keep "2" and the timestamp stays null, so no database
        // keeps a partial merge.
        sql(stat, "DROP TABLE fact_appointment");
        merge();
        assertEquals("2", one(central, "SELECT customerIds FROM appointment_customer"));
        assertEquals(null, one(central, "SELECT interaction_timestamp FROM customer WHERE id=2"));
        assertEquals("2", one(calendar, "SELECT customers FROM appointment_customer"));
        assertEquals("2", one(stat, "SELECT custom_5 FROM dim_visit"));
    }
}
