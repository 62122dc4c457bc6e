/*
 * Resends a StatFailedEvent to the destination the event names. It copies the event's type,
 * payload, version, saved flag and first-failure time into the properties of a message with no
 * body, and raises the resend counter by one. A positive delay sets a scheduled delivery time for
 * the broker. sendEvent always returns true; a send failure surfaces as an exception. The
 * JmsTemplate is created on first use from the factory given through setConnectionFactory.
 */
package com.raltarel.qp.stat.shared;

import com.raltarel.qp.stat.event.StatFailedEvent;

import java.sql.Timestamp;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component
public class FailedEventSender {

    private JmsTemplate jmsTemplate;
    private ConnectionFactory connectionFactory;

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public boolean sendEvent(final StatFailedEvent failedMessage) {
        // No delay, so the message is not given a scheduled delivery property.
        return sendEvent(failedMessage, 0);
    }

    public boolean sendEvent(final StatFailedEvent failedMessage, final int secondsToWaitBeforeSending) {
        String destination = failedMessage.getDestination();
        getJmsTemplate().send(destination, new MessageCreator() {
            @Override
            public Message createMessage(final Session session) throws JMSException {
                // add one to counter
                int increasedResendCounter = failedMessage.getResendCounter() + 1;

                Message message = session.createMessage();

                Timestamp timestampFirstFailure = failedMessage.getTimestampFirstFailure();
                // When there is no first-failure time, the property is left out instead of being
                // set to a placeholder value.
                if (timestampFirstFailure != null) {
                    message.setLongProperty("timestampFirstFailure", timestampFirstFailure.getTime());
                }
                message.setStringProperty("eventType", failedMessage.getEventType());
                message.setStringProperty("payload", failedMessage.getMessage());
                message.setIntProperty("resendCounter", increasedResendCounter);
                message.setIntProperty("messageVersion", failedMessage.getMessageVersion());
                message.setBooleanProperty("eventSaved", failedMessage.getEventSaved());
                if (secondsToWaitBeforeSending > 0) {
                    // HornetQ reads _HQ_SCHED_DELIVERY as an absolute epoch time in milliseconds;
                    // a 30-second delay gives now + 30000. The multiplication is done in int, so
                    // it is exact only up to 2147483 seconds.
                    message.setLongProperty("_HQ_SCHED_DELIVERY", System.currentTimeMillis() + (secondsToWaitBeforeSending * 1000));
                }
                return message;
            }
        });

        // The method reaches this line only if send returned; a JmsException from send propagates
        // instead of producing false.
        return true;
    }

    private JmsTemplate getJmsTemplate() {
        // The factory must be set before the first sendEvent call; after that, the template keeps
        // its original factory.
        if (jmsTemplate == null) {
            jmsTemplate = new JmsTemplate(connectionFactory);
        }
        return jmsTemplate;
    }
}
