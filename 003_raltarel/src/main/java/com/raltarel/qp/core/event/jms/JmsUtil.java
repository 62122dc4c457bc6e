/*
 * Helper that closes JMS resources and logs for the senders that hold one, writing to the logger
 * passed to its constructor. Level and detail of each log line depend on whether debug logging is
 * enabled.
 */
package com.raltarel.qp.core.event.jms;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;

/**
 * Utility class for JMS with common functionality needed by JMSMessageSenders.
 */
public class JmsUtil {

	private final Logger log;

	public JmsUtil(Logger log) {
		super();
		this.log = log;
	}

	/**
	 * Closes producer, then session, then connection, skipping nulls. Each close failure is logged
	 * and swallowed so the later closes still run.
	 */
	public final void close(MessageProducer sender, Session session, Connection conn) {
		if (sender != null) {
			try {
				sender.close();
			} catch (Exception ignore) {
				logException("MessageProducer close failed.", ignore);
			}
		}

		if (session != null) {
			try {
				session.close();
			} catch (Exception ignore) {
				logException("Session close failed.", ignore);
			}
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ignore) {
				logException("Connection close failed.", ignore);
			}
		}
	}

	/**
	 * With debug enabled the stack trace is logged at debug level; otherwise only the message text
	 * is logged at warn level.
	 */
	protected void logException(String message, Throwable throwable) {
		if (log.isDebugEnabled()) {
			log.debug(message, throwable);
		} else {
			log.warn(message);
		}
	}

	protected void logMessageBeingSent(Connection connection, Session session, MessageProducer producer, MessageDestination destination, Message message) {
		if (log.isDebugEnabled()) {
			log.debug("Sending JMS message, connection={}, session={}, producer={}, destination={}, message={}, transaction={}", connection, session, producer, destination, message);
		}
	}

}
