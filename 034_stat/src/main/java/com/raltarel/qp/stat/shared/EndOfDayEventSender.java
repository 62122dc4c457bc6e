/*
 * Sends a JMS message with no body to a named queue. It is tagged as an agentEvent, carries the
 * text as a payload property, has a resend counter of 0 and uses the current message version. A
 * Spring JmsException is logged and reported as false instead of being thrown. The JmsTemplate is
 * built lazily from the connection factory given through setConnectionFactory.
 */
package com.raltarel.qp.stat.shared;

import com.raltarel.qp.stat.StatJMSConstants;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component
public class EndOfDayEventSender {

    private JmsTemplate jmsTemplate;
    private ConnectionFactory connectionFactory;
    private static final Logger log = LoggerFactory.getLogger(EndOfDayEventSender.class);

    /**
     * The destination is a queue name that JmsTemplate resolves. The method returns true as soon
     * as send returns without an exception.
     */
    public boolean sendEvent(String destinationQueue, final String textMessage) {
        try {
            getJmsTemplate().send(destinationQueue, new MessageCreator() {
                @Override
                public Message createMessage(final Session session) throws JMSException {
                    Message message = session.createMessage();
                    message.setStringProperty("eventType", "agentEvent");
                    message.setStringProperty("payload", textMessage);
                    // A counter of 0 marks a first send; FailedEventSender raises this same
                    // property by one on each resend.
                    message.setIntProperty("resendCounter", 0);
                    message.setIntProperty("messageVersion", StatJMSConstants.CURRENT_MESSAGE_VERSION);
                    return message;
                }
            });
            return true;
        } catch (JmsException e) {
            log.error("Failed to resend failed message with id : {}, destination : {}, error : {}", textMessage, destinationQueue, e.getMessage());
            return false;
        }
    }

    private JmsTemplate getJmsTemplate() {
        // setConnectionFactory must be called before the first send; the template keeps the
        // factory it was built with, so setting a new factory later has no effect.
        if (jmsTemplate == null) {
            jmsTemplate = new JmsTemplate(connectionFactory);
        }
        return jmsTemplate;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

}
