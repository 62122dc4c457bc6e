/*
 * Sends a FailedJob back to its destination as a property-only JMS message, using a JmsTemplate
 * built lazily from the configured ConnectionFactory. The message carries the payload, the
 * first-failure time and an incremented resend counter. Send errors are logged and turned into a
 * QException.
 */
package com.raltarel.qp.stat.shared;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.kettle.FailedJob;

import java.sql.Timestamp;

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
public class FailedJobSender {
	private static final Logger log = LoggerFactory.getLogger(FailedJobSender.class);
	private JmsTemplate jmsTemplate;
	/**
	 * Read only when the template is first built, so it must be set before the first send;
	 * changing it later has no effect.
	 */
	private ConnectionFactory connectionFactory;

	public void setConnectionFactory(ConnectionFactory connectionFactory) {

		this.connectionFactory = connectionFactory;
	}

	/**
	 * Spring JmsException maps to QExceptionCode.E3500, and any other Throwable maps to E13000.
	 * Both carry the cause's message.
	 */
	public void sendFailedJob(final FailedJob failedJob) throws QException {
		try {
			getJmsTemplate().send(failedJob.getDestination(), new MessageCreator() {

				public Message createMessage(Session session) throws JMSException {

					// A job with counter 2 goes out with resendCounter 3. Each failure reads that
					// property back, so the count rises by one per round trip.
					int increasedResendCounter = failedJob.getResendCounter() + 1;
					// The message has no body; the payload travels only as the "payload" string
					// property that the managers read back.
					Message message = session.createMessage();
					Timestamp timestampFirstFailure = failedJob.getTimestampFirstFailure();
					// Left off when null. On the next failure FailedJobManager sees the property
					// as absent and stamps the current time.
					if (timestampFirstFailure != null) {
						message.setLongProperty("timestampFirstFailure", timestampFirstFailure.getTime());
					}
					message.setStringProperty("payload", failedJob.getMessage());
					message.setIntProperty("resendCounter", increasedResendCounter);
					return message;
				}
			});
		} catch (JmsException jmsException) {
			// The log names the fixed queue "statKettleJobQueue" whatever destination the job
			// holds.
			log.error("Failed to resend failed job with id : {}, destination : {}", new Object[] { failedJob.getId(), "statKettleJobQueue", jmsException });
			throw new QException(QExceptionCode.E3500, new String[] { jmsException.getMessage() });
		} catch (Throwable t) {
			log.error("Failed to resend failed job with id : {}, destination : {}", new Object[] { failedJob.getId(), "statKettleJobQueue", t });
			throw new QException(QExceptionCode.E13000, new String[] { t.getMessage() });
		}
	}

	/**
	 * Built on first use and reused by all later sends.
	 */
	private JmsTemplate getJmsTemplate() {
		if (jmsTemplate == null) {
			jmsTemplate = new JmsTemplate(connectionFactory);
		}
		return jmsTemplate;
	}
}
