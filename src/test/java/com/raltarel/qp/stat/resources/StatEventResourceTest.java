/*
 * Covers how failed events and failed jobs are recorded, on one context and H2 database statfailed
 * shared by both tests. A visit message for unknown branch 99, delivered to
 * StatVisitEventMessageListener.onMessage, must be listed by StatEventResource, then replayed
 * through FailedEventSender to its source queue and dropped from the list. A Kettle job message
 * that fails must be recorded and readable through StatKettleJobResource and FailedJobDAO.
 * Messages are proxies over a property map, and the jms broker's producers stamp each sent message
 * with their queue and keep it in sent.
 */
package com.raltarel.qp.stat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.stat.StatTestContext;
import com.raltarel.qp.stat.event.TinyStatFailedEvent;
import com.raltarel.qp.stat.kettle.KettleJobMessageListener;
import com.raltarel.qp.stat.kettle.dao.FailedJobDAO;
import com.raltarel.qp.stat.messages.StatVisitEventMessageListener;
import com.raltarel.qp.stat.shared.FailedEventSender;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/** The statistics server's failed events (/rest/events) and Kettle jobs (/rest/kettleJobs) as its listeners record them. */
public class StatEventResourceTest {

    private static GenericApplicationContext context;
    /**
     * Per test, because JUnit creates a new instance for each test method.
     */
    private final List<Message> sent = new ArrayList<>();

    @BeforeClass
    public static void startContext() throws Exception {
        context = StatTestContext.start("statfailed");
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    @Test
    public void aVisitEventOfAnUnknownBranchIsListedAsFailedAndReplayedToItsQueue() throws Exception {
        StatEventResource resource = context.getBean(StatEventResource.class);
        // No branch exists in this database, so branch 99 makes the listener's processing fail.
        String payload = "{\"branchId\":99,\"visitEvents\":[{\"eventType\":\"VISIT_CREATE\",\"visitId\":1,\"branchId\":99,"
                + "\"eventTime\":\"2024-03-01T10:15:30.000+0100\",\"parameters\":{}}]}";
        // The queue property also feeds getJMSDestination, which is where the failure record can
        // take the source queue from.
        context.getBean(StatVisitEventMessageListener.class).onMessage(message("statVisitEventQueue", "VISIT", payload));

        List<TinyStatFailedEvent> failed = resource.listFailedEvents();
        assertEquals(1, failed.size());
        assertEquals("VISIT", failed.get(0).getEventType());

        // Set just before the replay, so the resend reaches recording producers instead of the
        // factory that throws.
        context.getBean(FailedEventSender.class).setConnectionFactory((ConnectionFactory) jms(ConnectionFactory.class));
        resource.processFailedEvents(Collections.singletonList(failed.get(0).getId()));
        // The producer wrote its own queue name into this property when it sent the message.
        assertEquals("statVisitEventQueue", sent.get(0).getStringProperty("queue"));
        assertTrue(sent.get(0).getStringProperty("payload").startsWith("{\"branchId\":99,"));
        // One replay gives a resend count of 1.
        assertEquals(1, sent.get(0).getIntProperty("resendCounter"));
        // A replayed event no longer counts as failed.
        assertTrue(resource.listFailedEvents().isEmpty());
    }

    @Test
    public void aJobThatKettleFailsIsRecordedAsAFailedJob() throws Exception {
        // A job for fact_visit_transaction.ktr on branch 7, which this database does not have; the
        // run fails and is recorded.
        String job = "{\"branchId\":7,\"eventId\":5,\"numberOfEvents\":1,\"kettleJob\":{\"filename\":\"fact_visit_transaction.ktr\","
                + "\"maxEventsBeforeProcessing\":1}}";
        context.getBean(KettleJobMessageListener.class).onMessage(message("statKettleJobQueue", "KETTLE_JOB", job));

        List<Long> failed = context.getBean(StatKettleJobResource.class).getFailedKettleJobs();
        assertEquals(1, failed.size());
        String error = context.getBean(FailedJobDAO.class).getFailedJob(failed.get(0)).getExceptionMessage();
        // The error text comes from the transformation run, and it is shown if the assertion
        // fails.
        assertTrue(error, error.contains("errors while running the transformation"));
    }

    /** A JMS message as the server's queues deliver it: properties, and the queue it came from. */
    private static Message message(String queue, String eventType, String payload) {
        // The queue entry serves two purposes: it is a readable property, and it is the source of
        // the message's destination.
        Map<String, Object> properties = new HashMap<>();
        properties.put("eventType", eventType);
        properties.put("payload", payload);
        properties.put("queue", queue);
        return message(properties);
    }

    private static Message message(Map<String, Object> properties) {
        // Any getXxxProperty returns the stored Object unconverted, so the caller's type must
        // match what was stored; for example, getIntProperty needs an Integer. Methods not handled
        // here return null.
        return (Message) Proxy.newProxyInstance(StatEventResourceTest.class.getClassLoader(), new Class<?>[] { Message.class }, (p, m, a) -> {
            String name = m.getName();
            if ("getJMSDestination".equals(name)) {
                // A new Queue is built from the property on every call.
                return queue((String) properties.get("queue"));
            }
            if ("propertyExists".equals(name)) {
                return properties.containsKey(a[0]);
            }
            if (name.startsWith("set") && name.endsWith("Property")) {
                // Typed setters write into the same map the getters read, so a message built here
                // can be filled and read back.
                properties.put((String) a[0], a[1]);
            }
            return name.startsWith("get") && name.endsWith("Property") ? properties.get(a[0]) : "toString".equals(name) ? properties.toString() : null;
        });
    }

    private static Queue queue(String name) {
        // Every method on this Queue returns the name, which is how getQueueName works.
        return (Queue) Proxy.newProxyInstance(StatEventResourceTest.class.getClassLoader(), new Class<?>[] { Queue.class }, (p, m, a) -> name);
    }

    /** The JMS broker: a connection's sessions create messages and queues, and their producers record what they send. */
    private Object jms(Class<?> type) {
        // Every proxy records into the same sent list of this test instance.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "createMessage":
                // A new message with an empty property map, for the sender to fill.
                return message(new HashMap<String, Object>());
            case "createQueue":
                return queue((String) a[0]);
            case "createProducer":
                // The queue name is read once, when the producer is created, and stamped onto
                // everything that producer sends.
                String queue = ((Queue) a[0]).getQueueName();
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MessageProducer.class }, (q, qm, qa) -> {
                    if ("send".equals(qm.getName())) {
                        ((Message) qa[0]).setStringProperty("queue", queue);
                        sent.add((Message) qa[0]);
                    }
                    return null;
                });
            default:
                Class<?> returned = m.getReturnType();
                // Interfaces recurse into further broker proxies; boolean and int answer FALSE and
                // 0, because null cannot unbox.
                return returned.isInterface() ? jms(returned) : returned == boolean.class ? Boolean.FALSE : returned == int.class ? 0 : null;
            }
        });
    }
}
