/*
 * Sends agent events, parsed from JSON, to StatAgentEventManagerBean.handleAgentEvent on its own
 * H2 database statagent, and reads the results with JdbcTemplate. A valid CONNECT event must
 * produce a dim_agent row whose origin_id is the event id, plus a fact_agent_jiql_event row. A
 * CONNECT event without ip must make the bean throw InvalidEventFormatException.
 */
package com.raltarel.qp.stat.monitoring.agent;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.stat.StatTestContext;
import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.agent.AgentEvent;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class StatAgentEventManagerBeanTest {

    private static GenericApplicationContext context;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void startContext() throws Exception {
        context = StatTestContext.start("statagent");
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static void post(String json) throws Throwable {
        // Parses the JSON and calls the bean directly, without JMS.
        context.getBean(StatAgentEventManagerBean.class).handleAgentEvent(new ObjectMapper().readValue(json, AgentEvent.class), null);
    }

    @Test
    public void agentConnectEventIsStoredAsAgentDimensionAndFact() throws Throwable {
        post("{\"eventType\":\"CONNECT\",\"source\":\"JIQL\",\"id\":\"agent-3\",\"timestamp\":\"2024-03-01T10:15:30.000+0100\","
                + "\"agentName\":\"Agent 3\",\"version\":\"5.2\",\"ip\":\"127.0.0.1\"}");

        assertEquals("Agent 3", jdbc.queryForObject("SELECT name FROM dim_agent WHERE origin_id = 'agent-3'", String.class));
        // The query has no WHERE clause, so it needs exactly one fact row in this database.
        assertEquals(Integer.valueOf(20240301), jdbc.queryForObject("SELECT date_key FROM fact_agent_jiql_event", Integer.class));
    }

    /**
     * The same ip rule that AgentEventValidatorTest checks on the validator, checked here through
     * the bean.
     */
    @Test(expected = InvalidEventFormatException.class)
    public void connectEventWithoutIpIsRejected() throws Throwable {
        post("{\"eventType\":\"CONNECT\",\"source\":\"JIQL\",\"id\":\"agent-4\",\"timestamp\":\"2024-03-01T10:15:30.000+0100\","
                + "\"agentName\":\"Agent 4\",\"version\":\"5.2\"}");
    }
}
