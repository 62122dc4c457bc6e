/*
 * Tests BranchEventManagerBean against a started Spring context. Each test builds branch events
 * from JSON, passes them straight to handleBranchEvent, then reads dim_branch through a
 * JdbcTemplate on the context's DataSource. The tests check three things: repeated events for one
 * branch update the open row instead of adding rows, a value changed back to its first value is
 * still written, and an event without a time zone keeps the stored one.
 */
package com.raltarel.qp.stat;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.stat.event.BranchEvent;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class BranchEventManagerBeanTest {

    private static GenericApplicationContext context;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void startContext() throws Exception {
        // The context and its data outlive each test, so every test uses its own branch id (12,
        // 13, 14) to keep their rows apart.
        context = StatTestContext.start("statbranch");
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static void post(int id, String addressLine1) throws Throwable {
        // Deserializes with a fresh ObjectMapper and calls the bean directly, so no messaging is
        // involved.
        context.getBean(BranchEventManagerBean.class).handleBranchEvent(new ObjectMapper().readValue(branchJson(id, addressLine1),
                BranchEvent.class));
    }

    /** A branch event as central sends it: every branch field is set. */
    public static String branchJson(int id, String addressLine1) {
        // The timeZone fragment must stay exactly as written, comma included, because the third
        // test strips it with a plain string replace.
        return "{\"type\":\"UPDATE\",\"id\":" + id + ",\"name\":\"Harbour\",\"description\":\"\",\"timeZone\":\"Europe/Oslo\","
                + "\"addressLine1\":\"" + addressLine1 + "\",\"addressLine2\":\"\",\"addressLine3\":\"\",\"addressLine4\":\"\","
                + "\"addressLine5\":\"\",\"addressPostCode\":\"0150\",\"latitude\":59.9,\"longitude\":10.7,\"agentId\":\"agent-" + id + "\"}";
    }

    @Test
    public void branchEventIsStoredAsBranchDimensionAndUpdatedInPlace() throws Throwable {
        post(12, "Quay 3");
        post(12, "Quay 5");

        Map<String, Object> branch = jdbc.queryForMap("SELECT * FROM dim_branch WHERE origin_id = 12 AND end_date IS NULL");
        assertEquals("Harbour", branch.get("name"));
        assertEquals("Quay 5", branch.get("address_line1"));
        assertEquals("Europe/Oslo", branch.get("time_zone"));
        // One row for origin 12 after two events shows that the second event overwrote the open
        // row rather than closing it and adding another.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM dim_branch WHERE origin_id = 12", Integer.class));
    }

    @Test
    public void aFieldChangedBackToItsFirstValueIsStored() throws Throwable {
        post(13, "Quay 3");
        post(13, "Quay 5");
        post(13, "Quay 3");

        assertEquals("Quay 3", jdbc.queryForObject("SELECT address_line1 FROM dim_branch WHERE origin_id = 13", String.class));
    }

    @Test
    public void aBranchEventWithoutTimeZoneKeepsTheCurrentRowAndItsTimeZone() throws Throwable {
        post(14, "Quay 3");
        // Removing the key together with its trailing comma keeps the JSON valid while leaving
        // timeZone absent.
        context.getBean(BranchEventManagerBean.class).handleBranchEvent(new ObjectMapper().readValue(
                branchJson(14, "Quay 5").replace("\"timeZone\":\"Europe/Oslo\",", ""), BranchEvent.class));

        Map<String, Object> branch = jdbc.queryForMap("SELECT * FROM dim_branch WHERE origin_id = 14 AND end_date IS NULL");
        assertEquals("Quay 5", branch.get("address_line1"));
        assertEquals("Europe/Oslo", branch.get("time_zone"));
    }
}
