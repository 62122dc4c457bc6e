/*
 * Publishes Event objects over JMS through the injected JmsTemplate, wrapping each one as an
 * ObjectMessage on the template's default destination. That is the message shape the listener's
 * getEvent expects.
 */
package com.raltarel.qp.notification.server.java.messaging;

import com.raltarel.qp.api.event.Event;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component("producer")
public class NotificationMessageProducer {
	private final static Logger logger = LoggerFactory.getLogger(NotificationMessageProducer.class);
	@Autowired
	private JmsTemplate jmsTemplate;
	
	public void sendMessages(final Event msg) {
		jmsTemplate.send(new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				// The Event becomes the message's object payload, so it must be Serializable.
				ObjectMessage message = session.createObjectMessage(msg);
				logger.debug("Produce - " + msg.toString());
				return message;
			}
		});
	}
}
