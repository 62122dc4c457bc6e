/*
 * Posts version-one statistics messages with branch_groups to StatResource.processMessage, each
 * test on its own context and database, and checks dim_branch_group. The rows may appear only
 * after processMessage returns, so each test polls every 100 ms, up to 100 times (about ten
 * seconds), before asserting. The first test checks that a child group's parent_key holds its
 * parent's surrogate id. The second checks that a group moved to another parent ends with one
 * current row under the new parent.
 */
package com.raltarel.qp.stat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.raltarel.qp.stat.StatTestContext;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class StatResourceTest {

    @Test
    public void aVersionOneMessageStoresItsBranchGroupsAsTheGroupDimensionWithTheirParents() throws Exception {
        GenericApplicationContext context = StatTestContext.start("statmessage");
        // Installed after the context starts, and removed in finally together with closing the
        // context, so a failed assertion leaves neither behind.
        JaxRsResponses.install();
        try {
            JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            // Group 10 has no parent; group 11 names 10 as its parent by origin id.
            String message = "{\"serial\":\"XXXX\",\"name\":\"Harbour Bank\",\"data\":[{\"branch_groups\":["
                    + "{\"id\":10,\"name\":\"North\",\"type\":\"GROUP\",\"delete\":false},"
                    + "{\"id\":11,\"name\":\"Umea\",\"type\":\"GROUP\",\"parent_id\":10,\"delete\":false}]}]}";
            assertEquals(200, context.getBean(StatResource.class).processMessage(message).getStatus());

            // Ordering by origin_id puts North (10) at index 0 and Umea (11) at index 1.
            String groups = "SELECT * FROM dim_branch_group WHERE end_date IS NULL ORDER BY origin_id";
            for (int i = 0; i < 100 && jdbc.queryForList(groups).size() < 2; i++) {
                Thread.sleep(100);
            }
            List<Map<String, Object>> rows = jdbc.queryForList(groups);
            assertEquals(2, rows.size());
            assertEquals("Umea", rows.get(1).get("name"));
            // parent_key holds the parent's surrogate id column, not its origin id 10.
            assertEquals(rows.get(0).get("id"), rows.get(1).get("parent_key"));
            assertNotNull(rows.get(1).get("start_date"));
        } finally {
            JaxRsResponses.uninstall();
            context.close();
        }
    }

    @Test
    public void aGroupMovedToAnotherParentIsStoredUnderItsNewParent() throws Exception {
        GenericApplicationContext context = StatTestContext.start("statgroupmove");
        JaxRsResponses.install();
        try {
            JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            // %d is replaced by the origin id of Umea's parent in each round.
            String message = "{\"serial\":\"XXXX\",\"name\":\"Harbour Bank\",\"data\":[{\"branch_groups\":["
                    + "{\"id\":10,\"name\":\"North\",\"type\":\"GROUP\",\"delete\":false},"
                    + "{\"id\":12,\"name\":\"South\",\"type\":\"GROUP\",\"delete\":false},"
                    + "{\"id\":11,\"name\":\"Umea\",\"type\":\"GROUP\",\"parent_id\":%d,\"delete\":false}]}]}";
            // A self-join from Umea's current row to its parent row gives the parent's origin id.
            String parentOfUmea = "SELECT p.origin_id FROM dim_branch_group g JOIN dim_branch_group p ON p.id = g.parent_key"
                    + " WHERE g.origin_id = 11 AND g.end_date IS NULL";
            for (int parent : new int[] { 10, 12 }) {
                assertEquals(200, context.getBean(StatResource.class).processMessage(String.format(message, parent)).getStatus());
                // contains copes with an empty result while the message is still being processed;
                // waiting after each round keeps the second move from being checked before the
                // first has landed.
                for (int i = 0; i < 100 && !jdbc.queryForList(parentOfUmea, Long.class).contains((long) parent); i++) {
                    Thread.sleep(100);
                }
            }
            // queryForObject needs exactly one current row for group 11, so the move must not
            // leave two open rows.
            assertEquals(Long.valueOf(12), jdbc.queryForObject(parentOfUmea, Long.class));
        } finally {
            JaxRsResponses.uninstall();
            context.close();
        }
    }
}
