/*
 * Builds one JMS message per call and sends it to one of three container-injected queues. The
 * message is either an object message carrying a serializable payload or a message that carries
 * only properties. Each send opens its own connection, session and producer, stamps a fresh random
 * duplicate-detection id, logs through the shared JmsUtil, and sends persistently with no expiry.
 * The finally block closes whatever was opened. Failures reach the caller as QException: the
 * helpers' own codes are passed through unchanged, and anything else becomes E3500.
 */
package com.raltarel.qp.core.event.jms;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to send JMS messages to the stat queue and the central event queues
 */
@Stateless
public class StatQueueJMSMessageSender {

    private static final Logger log = LoggerFactory.getLogger(StatQueueJMSMessageSender.class);
    /**
     * Static, so every bean instance shares one helper, and setJmsUtil replaces it for all of them
     * at once.
     */
    private static JmsUtil jmsUtil = new JmsUtil(log);
    /**
     * Selector values read by createJMSMessageDependingOnType; any other value ends in E3504.
     */
    private static final int OBJECT_MSG = 1;
    private static final int PLAIN_MESSAGE = 2;
    /**
     * In a JMS send, a time-to-live of 0 means the message never expires.
     */
    private static final int INFINITE_TIME_TO_LIVE = 0;

    /**
     * Injected by the container through the mapped name, so a resource with this name must exist
     * on the server.
     */
    @Resource(mappedName = "QPInternalQueueConnectionFactory")
    private QueueConnectionFactory queueConnectionFactory;

    @Resource(mappedName = "queue/qpStatQueue")
    private Queue statQueue;

    @Resource(mappedName = "queue/centralAgentEventQueue")
    private Queue centralAgentEventQueue;

    @Resource(mappedName = "queue/centralJourneyEventQueue")
    private Queue centralJourneyEventQueue;

    /**
     * Object payload, fixed to the stat queue, with no properties attached.
     */
    public void sendInternalStatMessage(Serializable objectMessage) throws QException {
        sendMessage(MessageDestination.STAT, OBJECT_MSG, objectMessage, null);
    }

    /**
     * Properties-only message with a null payload; the caller chooses the destination.
     */
    public void sendStatEventMessage(MessageDestination destination, Map<String, Object> messageProperties) throws QException {
        sendMessage(destination, PLAIN_MESSAGE, null, messageProperties);
    }

    /**
     * Resources are created in the order connection, session, producer; if a step fails, the later
     * variables stay null, and the finally block passes all three, nulls included, to
     * jmsUtil.close.
     */
    private void sendMessage(MessageDestination destination, int messageType, Serializable message, Map<String, ? extends Object> messageProperties) throws QException {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;
        try {
            connection = createJMSConnection();
            session = createJMSSession(connection);
            producer = createMessageProducer(session, destination);
            Message msg = createMessage(session, message, messageType, messageProperties);
            //Duplicate detection ids so that messages are deduplicated
            String uuid = UUID.randomUUID().toString();
            // The same UUID is written under the HornetQ header name and under the literal name
            // below; a new UUID is drawn on every call, so two calls with identical data are never
            // treated as duplicates of each other.
            msg.setStringProperty(org.hornetq.api.core.Message.HDR_DUPLICATE_DETECTION_ID.toString(), uuid);
            msg.setStringProperty("_AMQ_DUPL_ID", uuid);
            jmsUtil.logMessageBeingSent(connection, session, producer, destination, msg);  
            //Persistent delivery, default priority, no expiry
            producer.send(msg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, INFINITE_TIME_TO_LIVE);
        } catch (QException qe) {
            log.debug("Unable to send JMS message.", qe);
            throw qe;
        } catch (Throwable t) {
            log.debug("Unable to send JMS message.", t);
            throw new QException(QExceptionCode.E3500);
        } finally {
            jmsUtil.close(producer, session, connection);
        }
    }

    /**
     * Package visibility, unlike the other helpers, so a subclass in the same package can replace
     * how connections are obtained.
     */
    Connection createJMSConnection() throws JMSException {
        return queueConnectionFactory.createQueueConnection();
    }

    private Session createJMSSession(Connection connection) throws QException {
        try {
            // Non-transacted with auto-acknowledge, so the send takes effect without a commit.
            return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            throw new QException(QExceptionCode.E3501);
        }
    }

    private MessageProducer createMessageProducer(Session session, MessageDestination destination) throws QException {
        try {
            switch (destination) {
                case STAT:
                    return session.createProducer(statQueue);
                case CENTRAL_AGENT_EVENT:
                    return session.createProducer(centralAgentEventQueue);
                case CENTRAL_JOURNEY_EVENT:
                    return session.createProducer(centralJourneyEventQueue);
                default:
                    // Reached for any MessageDestination constant other than the three queues
                    // handled here; the constant's name and this class name go into E3510.
                    throw new QException(QExceptionCode.E3510, new String[]{destination.name(), getClass().getName()});
            }
        } catch (JMSException e) {
            throw new QException(QExceptionCode.E3501);
        }
    }

    /**
     * Method depending on messageType creates different types of JMS
     * messages. It is either object message that may carry some serializable
     * object, or other message not a object message. The message properties
     * map, if given, is attached to the message in both cases.
     */
    private Message createMessage(Session session, Serializable message, int type, Map<String, ? extends Object> messageProperties) throws QException {
        Message jmsMessage = createJMSMessageDependingOnType(session, message, type);
        addParametersToMessage(messageProperties, jmsMessage);
        return jmsMessage;
    }

    /**
     * For PLAIN_MESSAGE the payload argument is not used; only an OBJECT_MSG carries it.
     */
    private Message createJMSMessageDependingOnType(Session session, Serializable message, int type) throws QException {
        Message jmsMessage;
        switch (type) {
            case OBJECT_MSG:
                try {
                    jmsMessage = session.createObjectMessage(message);
                } catch (JMSException e) {
                    throw new QException(QExceptionCode.E3506, new String[]{message.toString()});
                }
                break;
            case PLAIN_MESSAGE:
                try {
                    jmsMessage = session.createMessage();
                } catch (JMSException e) {
                    throw new QException(QExceptionCode.E3506, new String[]{message.toString()});
                }
                break;
            default:
                throw new QException(QExceptionCode.E3504, new String[]{message.toString()});
        }
        return jmsMessage;
    }

    /**
     * Strings become string properties, Integers become int properties, and every other value goes
     * through setObjectProperty, where JMS accepts only boxed primitives and strings; the first
     * key that fails stops the loop with E3503 naming that key, and properties set before it stay
     * on the message.
     */
    private void addParametersToMessage(Map<String, ? extends Object> messageProperties, Message message) throws QException {
        if (messageProperties != null) {
            for (String key : messageProperties.keySet()) {
                Object value = messageProperties.get(key);
                try {
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        message.setStringProperty(key, (stringValue != null) ? stringValue : "");
                    } else if (value instanceof Integer) {
                        Integer intValue = (Integer) value;
                        message.setIntProperty(key, intValue);
                    } else {
                        message.setObjectProperty(key, value);
                    }
                } catch (JMSException e) {
                    throw new QException(QExceptionCode.E3503, new String[]{key});
                }
            }
        }
    }

    public void setJmsUtil(JmsUtil jmsUtil) {
        StatQueueJMSMessageSender.jmsUtil = jmsUtil;
    }

}
