/*
 * Calls StatVisitEventMessageListenerTransaction.saveVisitEventMessage directly with messages
 * parsed from JSON, on its own H2 database statvisit. Branch 7 is seeded once, before any test,
 * through the branch handler, because visit events of an unknown branch are rejected. The tests
 * share the fact table, and some queries read it without a WHERE clause, so a test that adds an
 * extra row deletes it again.
 */
package com.raltarel.qp.stat.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.stat.StatTestContext;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.BranchEventManagerBean;
import com.raltarel.qp.stat.BranchEventManagerBeanTest;
import com.raltarel.qp.stat.event.BranchEvent;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class StatVisitEventMessageListenerTransactionTest {

    private static GenericApplicationContext context;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void startContext() throws Throwable {
        context = StatTestContext.start("statvisit");
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        // This branch is the only one in the database; the rejection test relies on branch 99
        // being absent.
        context.getBean(BranchEventManagerBean.class).handleBranchEvent(new ObjectMapper().readValue(
                BranchEventManagerBeanTest.branchJson(7, "Main street 1"), BranchEvent.class));
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * One visit event with a fixed visit id 1001 and transaction id 5001; the branch id is set on
     * both the message and the event.
     */
    private static StatEventMessage message(int branchId, String eventType, String eventTime) throws Exception {
        return new ObjectMapper().readValue("{\"branchId\":" + branchId + ",\"visitEvents\":[{\"eventType\":\"" + eventType
                + "\",\"visitId\":1001,\"branchId\":" + branchId + ",\"visitTimestamp\":1700000000000,\"visitTransactionId\":5001,"
                + "\"eventTime\":\"" + eventTime + "\",\"parameters\":{\"branchName\":\"Harbour\",\"ticket\":\"A001\","
                + "\"serviceOrigId\":11,\"serviceIntName\":\"Accounts\",\"toQueueLogicId\":21,\"toQueueName\":\"Queue A\","
                + "\"userName\":\"anna\",\"userId\":4}}]}", StatEventMessage.class);
    }

    @Test
    public void visitEventsOfAMessageAreStoredAsFactsWithTheirDimensions() throws Throwable {
        StatVisitEventMessageListenerTransaction transaction = context.getBean(StatVisitEventMessageListenerTransaction.class);

        transaction.saveVisitEventMessage(message(7, "VISIT_CREATE", "2024-03-01T10:15:30.000+0100"));

        // date_key is the local day of eventTime written as a yyyyMMdd integer.
        assertEquals(Integer.valueOf(20240301), jdbc.queryForObject("SELECT date_key FROM fact_visit_events "
                + "WHERE visit_transaction_id = 5001", Integer.class));
        // time_key is seconds since midnight in the event's own offset, to the minute: 10:15:30
        // gives 10×3600 + 15×60 = 36900, dropping the 30 seconds. This query assumes the table
        // holds a single row.
        assertEquals(Integer.valueOf(10 * 3600 + 15 * 60), jdbc.queryForObject("SELECT time_key FROM fact_visit_events", Integer.class));
        // The event type is stored through dim_visit_event_type, and the fact row keeps only the
        // key.
        assertEquals("VISIT_CREATE", jdbc.queryForObject("SELECT t.name FROM fact_visit_events f "
                + "JOIN dim_visit_event_type t ON t.id = f.visit_event_type_key", String.class));
        // toQueueName from the event parameters becomes the name of the dim_queue row that the
        // fact points to.
        assertEquals("Queue A", jdbc.queryForObject("SELECT q.name FROM fact_visit_events f JOIN dim_queue q ON q.id = f.to_queue_key",
                String.class));
    }

    @Test
    public void aVisitEventWithoutVisitIdIsStoredWithoutVisitKey() throws Throwable {
        context.getBean(StatVisitEventMessageListenerTransaction.class).saveVisitEventMessage(new ObjectMapper().readValue(
                "{\"branchId\":7,\"visitEvents\":[{\"eventType\":\"VISIT_CREATE\",\"branchId\":7,\"visitTransactionId\":5002,"
                + "\"eventTime\":\"2024-03-01T10:20:00.000+0100\",\"parameters\":{}}]}", StatEventMessage.class));

        // A NULL column comes back as null from queryForObject with Long.
        assertNull(jdbc.queryForObject("SELECT visit_key FROM fact_visit_events WHERE visit_transaction_id = 5002", Long.class));
        // Removing the row keeps unfiltered queries in the other test down to a single fact row.
        jdbc.update("DELETE FROM fact_visit_events WHERE visit_transaction_id = 5002");
    }

    @Test(expected = InvalidEventResourceException.class)
    public void eventOfAnUnknownBranchIsRejected() throws Throwable {
        // Branch 99 was never seeded, so the save must throw InvalidEventResourceException.
        context.getBean(StatVisitEventMessageListenerTransaction.class)
                .saveVisitEventMessage(message(99, "VISIT_CREATE", "2024-03-01T10:15:30.000+0100"));
    }
}
