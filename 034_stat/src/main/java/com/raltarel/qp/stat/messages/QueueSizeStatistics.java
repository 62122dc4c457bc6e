/*
 * Reads JMS queue message counts from JMX and, when run as a Runnable, warns about messages
 * waiting in four fixed stat dead letter queues. The constructor picks one MBeanServer, and every
 * size lookup then asks that server for the MessageCount attribute of a queue MBean whose name is
 * built from the queue name. JMX lookup errors are logged and counted as a size of zero rather
 * than thrown.
 */
package com.raltarel.qp.stat.messages;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueSizeStatistics implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(QueueSizeStatistics.class);
    /**
     * These are the queues checked by run, and each name becomes the name part of the queue
     * ObjectName built in getQueueSize.
     */
    private static final String[] deadLetterQueueNames = { "statAgentEventDeadLetterQueue", "statCentralJourneyEventDeadLetterQueue", "statDeviceEventDeadLetterQueue", "statVisitEventDeadLetterQueue" };

    private MBeanServer mBeanServer;

    public QueueSizeStatistics() {
        // Pick the MBeanServer with the most registered beans
        ArrayList<MBeanServer> mBeanServers = MBeanServerFactory.findMBeanServer(null);
        // Starting below zero makes the first server a candidate. Later servers replace it only
        // with a strictly larger count, so for counts 10, 25 and 25 the second server wins and the
        // third is skipped.
        int beanCount = -1;
        for (MBeanServer server : mBeanServers) {
            if (server.getMBeanCount() > beanCount) {
                log.debug("New MBeanServer candidate " + server.getDefaultDomain() + " with bean count " + server.getMBeanCount());
                this.mBeanServer = server;
                beanCount = server.getMBeanCount();
            } else {
                log.debug("Skipped MBean server " + server.getDefaultDomain());
            }
        }

        if (log.isDebugEnabled() && mBeanServer != null) {
            log.debug("Selected " + mBeanServer.getDefaultDomain() + " as mbean server with bean count " + mBeanServer.getMBeanCount());
        }
    }

    /**
     * A null queue reports size 0 without querying JMX, and a JMSException can only come from
     * reading the queue name.
     */
    public long getQueueSize(Queue queue) throws JMSException {
        if (queue != null) {
            return getQueueSize(queue.getQueueName());
        } else {
            return 0;
        }
    }

    private long getQueueSize(String queueName) {
        // Builds the HornetQ JMS queue MBean name with the queue name in quotes, as in
        // name="statVisitEventDeadLetterQueue".
        String queueObjectName = "org.hornetq:module=JMS,type=Queue,name=\"" + queueName + "\"";
        long value = 0;
        try {
            ObjectName objectName = new ObjectName(queueObjectName);
            Object attribute = mBeanServer.getAttribute(objectName, "MessageCount");
            // Only a numeric attribute is used, and it is converted through its string form, so
            // any other result leaves the size at 0.
            if (attribute instanceof Number) {
                value = Long.valueOf(attribute.toString());
            }
        } catch (MBeanException | AttributeNotFoundException | InstanceNotFoundException | ReflectionException
                | MalformedObjectNameException e) {
            // The stack trace is logged only at trace level, and the method still returns 0.
            if (log.isTraceEnabled()) {
                log.trace("Error when querying for size of queue : " + queueName, e);
            }
            if (log.isDebugEnabled()) {
                log.debug("Error when querying for size of queue : {}", queueName);
            }
        }
        return value;
    }

    @Override
    public void run() {
        for (String queueName : deadLetterQueueNames) {
            log.debug("Checking size of stat dead letter queue {}", queueName);
            long queueSize = getQueueSize(queueName);
            // Each queue with a positive count gets its own warning. A count of zero, including
            // one from a failed lookup, logs only at debug level.
            if (queueSize > 0) {
                log.warn("Detected {} messages in stat dead letter queue ({}). Some messages might not have been processed correctly.", queueSize, queueName);
            } else {
                log.debug("No messages in dead letter queue.");
            }
        }
    }
}
