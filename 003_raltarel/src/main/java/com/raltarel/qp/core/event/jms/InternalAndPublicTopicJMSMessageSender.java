/*
 * Stateless bean with bean-managed transactions that puts serializable payloads on one of two JMS
 * topics, each send inside its own UserTransaction. sendObjectMessage begins the transaction and
 * builds a connection, session, producer and object message in turn. sendMessage then makes up to
 * three attempts, rebuilding the JMS objects between failures. The transaction is committed on
 * success and rolled back otherwise, and the connection is closed afterwards. Because bean-managed
 * transaction methods run with the caller's transaction suspended, the send does not join that
 * transaction.
 */
package com.raltarel.qp.core.event.jms;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages to the JMS topics defined below with additional logging and exceptions. Each message is sent in its own JMS transaction.
 */

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class InternalAndPublicTopicJMSMessageSender {

	private static final Logger log = LoggerFactory.getLogger(InternalAndPublicTopicJMSMessageSender.class);

	/**
	 * Static, so every instance shares one helper, and setJmsUtil replaces it for all of them.
	 */
	private static JmsUtil jmsUtil = new JmsUtil(log);

	static final int DEFAULT_MAX_RETRIES = 3;

	private static final int DEFAULT_DELIVERY_MODE = DeliveryMode.NON_PERSISTENT;
	private static final int DEFAULT_DELIVERY_PRIORITY = 4;
	/**
	 * JMS reads time-to-live in milliseconds, so 10000 lets an undelivered message expire after
	 * ten seconds.
	 */
	private static final long DEFAULT_MSG_TIME_TO_LIVE_SECONDS = 1000 * 10; // milliseconds * sec

	@Resource(mappedName = "QPInternalConnectionFactory")
	private TopicConnectionFactory internalConnectionFactory;
	@Resource(mappedName = "topic/qpEventTopic")
	private Topic eventTopic;
	@Resource(mappedName = "topic/qpPublicEventTopic")
	private Topic publicEventTopic;

	@Resource
	private EJBContext context;

	public InternalAndPublicTopicJMSMessageSender() {
		super();
	}

	/**
	 * Sends the supplied objectMessage on the destination topic specified. The message will be sent in a new JMS transaction.
	 * 
	 * @throws QException
	 *             if anything goes wrong such as not being able to commit the transaction or send the message.
	 */
	public void sendObjectMessage(MessageDestination destination, Serializable objectMessage) throws QException {
		// Taken from the EJB context, which is only possible because the bean manages its own
		// transactions.
		UserTransaction tx = context.getUserTransaction();

		Connection connection = null;
		boolean success = false;
		try {
			tx.begin();

			connection = createJMSConnection();
			Session session = createJMSSession(connection);
			if (session != null) {
				MessageProducer producer = createMessageProducer(session, destination);
				Message msg = createMessage(session, objectMessage);
				sendMessage(connection, session, producer, destination, msg);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Received null object for session, destination={}, message={}", destination, objectMessage);
				}
			}
			// Reached also when the session is null, so the transaction then commits with nothing
			// sent.
			success = true;
		} catch (QException qe) {
			log.debug("Unable to send JMS message.", qe);
			throw qe;
		} catch (Throwable t) {
			log.debug("Unable to send JMS message.", t);
			throw new QException(QExceptionCode.E3500);
		} finally {
			// A commit or rollback failure is thrown from this finally block and replaces any
			// exception already propagating from the try block.
			try {
				if (success) {
					tx.commit();
				} else {
					tx.rollback();
				}
			} catch (Throwable t) {
				throw logAndGenerateQException(success, t);
			} finally {
				// Closing only the connection is enough here because sendMessage closes the
				// producer and session itself.
				jmsUtil.close(null, null, connection);
			}
		}

	}

	/**
	 * Chooses E3507 for a failed commit and E3508 for a failed rollback. An Error, which is not an
	 * Exception, yields a QException without a cause.
	 */
	private QException logAndGenerateQException(boolean success, Throwable t) {
		String logMessage = success ? "Unable to commit JMS transaction." : "Unable to roll back JMS transaction.";
		QExceptionCode code = success ? QExceptionCode.E3507 : QExceptionCode.E3508;
		QException exception;
		if (t instanceof Exception) {
			exception = new QException((Exception) t, code);
		} else {
			exception = new QException(code);
		}
		jmsUtil.logException(logMessage, t);
		return exception;
	}

	Connection createJMSConnection() throws QException {
		try {
			return internalConnectionFactory.createTopicConnection();
		} catch (JMSException e) {
			throw new QException(QExceptionCode.E3501);
		}
	}

	Session createJMSSession(Connection connection) throws QException {
		try {
			// The session is not transacted and acknowledges automatically. Transaction boundaries
			// come from the UserTransaction begun in sendObjectMessage.
			return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e) {
			throw new QException(QExceptionCode.E3501);
		}
	}

	MessageProducer createMessageProducer(Session session, MessageDestination destination) throws QException {
		try {
			MessageProducer producer;
			// INTERNAL maps to the event topic and PUBLIC to the public event topic. STAT and the
			// two CENTRAL destinations raise E3510, naming the destination and this class. That
			// QException is not caught by the JMSException handler.
			switch (destination) {
			case INTERNAL:
				producer = session.createProducer(eventTopic);
				break;
			case PUBLIC:
				producer = session.createProducer(publicEventTopic);
				break;
			default:
				throw new QException(QExceptionCode.E3510, new String[] { destination.name(), getClass().getName() });
			}
			return producer;
		} catch (JMSException e) {
			throw new QException(QExceptionCode.E3501);
		}
	}

	private void sendMessage(Connection connection, Session session, MessageProducer producer, MessageDestination destination, Message message) throws QException {
		int tries = DEFAULT_MAX_RETRIES;
		Connection originalConnection = connection;
		jmsUtil.logMessageBeingSent(connection, session, producer, destination, message);
		try {
			if (producer != null && message != null) {
				// With tries at 3, a failure on attempt 0 logs two remaining retries and rebuilds
				// connection, session and producer. A failure on attempt 1 logs one and rebuilds
				// again. A failure on attempt 2 logs zero and throws E3500 with the JMSException
				// as cause. A null producer or message skips sending silently.
				for (int i = 0; i < tries; i++) {
					try {
						producer.send(message, DEFAULT_DELIVERY_MODE, DEFAULT_DELIVERY_PRIORITY, DEFAULT_MSG_TIME_TO_LIVE_SECONDS);
						return;
					} catch (JMSException e) {
						if (log.isDebugEnabled()) {
							log.debug("JMS error, remaining retries " + (tries - i - 1) + ", exception:", e);
						}
						if (i + 1 < tries) {
							jmsUtil.close(producer, session, connection);
							connection = createJMSConnection();
							session = createJMSSession(connection);
							producer = createMessageProducer(session, destination);
						} else {
							jmsUtil.logException("Unable to send JMS message.", e);
							throw new QException(e, QExceptionCode.E3500);
						}
					}
				}
			}
		} finally {
			// Producer and session are always closed here. The connection is closed only if a
			// retry replaced it, since the caller closes the original.
			jmsUtil.close(producer, session, connection != originalConnection ? connection : null);
		}
	}

	private Message createMessage(Session session, Serializable objectMessage) throws QException {
		try {
			return session.createObjectMessage(objectMessage);
		} catch (JMSException e) {
			throw new QException(QExceptionCode.E3506, new String[] { objectMessage.toString() });
		}

	}

	void setContext(EJBContext context) {
		this.context = context;

	}

	/**
	 * Assigns the static field, so the change reaches every instance.
	 */
	void setJmsUtil(JmsUtil jmsUtil) {
		InternalAndPublicTopicJMSMessageSender.jmsUtil = jmsUtil;

	}

}
