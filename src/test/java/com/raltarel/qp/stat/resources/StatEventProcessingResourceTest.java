/*
 * Runs StatEventProcessingResource.processAgentMessage on raw JSON, in a fresh context for each
 * test, with JaxRsResponses installed before the context starts and removed after it closes. The
 * EndOfDayEventSender is given a proxy ConnectionFactory from broker, which records queue names
 * and payload properties instead of sending. After agent-7 connects, an END_OF_DAY event without
 * an agent id must return 200 and be passed on once, to statAgentEventQueue, with agent-7's id in
 * its payload.
 */
package com.raltarel.qp.stat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.stat.StatTestContext;
import com.raltarel.qp.stat.shared.EndOfDayEventSender;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/** Agent events posted to the statistics server's /rest/events/process resource. */
public class StatEventProcessingResourceTest {

    /**
     * Queue names in the order createQueue was called.
     */
    private final List<String> queues = new ArrayList<>();
    /**
     * Values set as the payload string property.
     */
    private final List<String> payloads = new ArrayList<>();
    private GenericApplicationContext context;

    @Before
    public void setUp() throws Exception {
        JaxRsResponses.install();
        context = StatTestContext.start("statprocessing");
        // Replaces the factory that throws from StatTestContext, so the sender can build its
        // messages.
        context.getBean(EndOfDayEventSender.class).setConnectionFactory((ConnectionFactory) broker(ConnectionFactory.class));
    }

    @After
    public void tearDown() {
        context.close();
        JaxRsResponses.uninstall();
    }

    @Test
    public void anEndOfDayWithoutAgentIdIsSentOnToTheAgentEventQueueForEachAgent() throws Throwable {
        StatEventProcessingResource resource = context.getBean(StatEventProcessingResource.class);
        // Registers the only agent, so "for each agent" means exactly one forwarded event.
        resource.processAgentMessage("{\"eventType\":\"CONNECT\",\"source\":\"JIQL\",\"id\":\"agent-7\",\"timestamp\":"
                + "\"2024-03-01T08:00:00.000+0100\",\"agentName\":\"Agent 7\",\"version\":\"5.2\",\"ip\":\"127.0.0.1\"}");

        assertEquals(200, resource.processAgentMessage("{\"eventType\":\"END_OF_DAY\",\"timestamp\":\"2024-03-01T23:59:00.000+0100\"}")
                .getStatus());

        // Exactly one createQueue call, because there is exactly one known agent.
        assertEquals(Collections.singletonList("statAgentEventQueue"), queues);
        // The payload is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(payloads.get(0), payloads.get(0).contains("\"id\":\"agent-7\""));
    }

    /** A JMS object of the given type that notes the queues asked for and the payloads set, and sends nothing further. */
    private Object broker(Class<?> type) {
        // Methods that return an interface get another recording proxy, so a chain such as
        // connection, session and producer works to any depth. Boolean and int answer FALSE and 0
        // because null cannot unbox; everything else answers null.
        InvocationHandler handler = (p, m, a) -> {
            if ("createQueue".equals(m.getName())) {
                queues.add((String) a[0]);
            } else if ("setStringProperty".equals(m.getName()) && "payload".equals(a[0])) {
                payloads.add((String) a[1]);
            }
            Class<?> r = m.getReturnType();
            return r.isInterface() ? broker(r) : r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        };
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, handler);
    }
}
