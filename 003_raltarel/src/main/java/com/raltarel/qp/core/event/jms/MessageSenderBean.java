/*
 * Local MessageSender implementation that routes work to two other beans. Topic messages go to the
 * internal-and-public sender after an optional id step. Stat messages go to the stat queue sender.
 * For a QPEvent bound for INTERNAL, the id step first persists a JMSInternalJpa row and copies its
 * id into the event. Stat send failures are throttled through a shared PeriodicLogger and roll
 * back the caller's container-managed transaction.
 */
package com.raltarel.qp.core.event.jms;

import com.raltarel.qp.core.common.PeriodicLogMessage;
import com.raltarel.qp.core.common.PeriodicLogger;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.jms.JMSInternalDao;
import com.raltarel.qp.core.domain.jms.JMSInternalJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.StatJMSConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class MessageSenderBean implements MessageSender {
	private static final Logger log = LoggerFactory.getLogger(MessageSenderBean.class);
    private final static PeriodicLogger periodicLogger =new PeriodicLogger(log);
	@EJB
	private JMSInternalDao jmsInternalDao;
	
	@EJB
	private StatQueueJMSMessageSender statQueueJMSMessageSender;
	
	@EJB
	private InternalAndPublicTopicJMSMessageSender internalAndPublicTopicJMSMessageSender;

    @Resource
    private EJBContext ejbContext;
	
	public void sendObjectMessage(MessageDestination destination, Serializable messagePayload) throws QException {
		// generateMessageId defaults to true, though the id step acts only on QPEvent payloads
		// bound for INTERNAL.
		sendObjectMessage(destination, messagePayload, true);
	}

	public void sendObjectMessage(MessageDestination destination, Serializable messagePayload, boolean generateMessageId) throws QException {
		if(generateMessageId) {
			createJMSMessageId(messagePayload, destination);
		}
		internalAndPublicTopicJMSMessageSender.sendObjectMessage(destination, messagePayload);
	}
	
	public void sendStatEventMessage(MessageDestination destination, String textMessage, String eventType) throws QException {
		try {
			Map<String, Object> messageParameters = new HashMap<>();
			messageParameters.put("payload", textMessage);
			messageParameters.put("eventType", eventType);
			messageParameters.put("messageVersion", StatJMSConstants.CURRENT_MESSAGE_VERSION);
			// The map carries three entries: payload text, event type and the current stat message
			// version.
			statQueueJMSMessageSender.sendStatEventMessage(destination, messageParameters);
		} catch (QException qe) {
			String logMessageKey = "MSB_1";
			String logMessage = "Failed to send message to statistics server. " + qe.getMessage();
			Throwable qpStackTrace = QException.getQPStackTrace(qe);
			
			PeriodicLogMessage periodicLogMessage = new PeriodicLogMessage(
					logMessageKey,logMessage,
					PeriodicLogger.LogLevel.ERROR,qpStackTrace);
			periodicLogger.log(periodicLogMessage);
			// Marks the current container transaction for rollback. The thrown E3511 carries only
			// the destination name, and the original error survives only in the periodic log under
			// key MSB_1.
			ejbContext.setRollbackOnly();
			throw new QException(QExceptionCode.E3511, new String[] { destination.name() });
		}
	}

	public void sendInternalStatEventMessage(Serializable messagePayload) throws QException {
		// Passed straight through, without the periodic logging or rollback used by
		// sendStatEventMessage.
		statQueueJMSMessageSender.sendInternalStatMessage(messagePayload);
	}

	private void createJMSMessageId(Serializable objectMessage, MessageDestination messageDestination) throws QException {
		// Payloads that are not QPEvent, or destinations other than INTERNAL, are left untouched.
		// Otherwise the event name is persisted through JMSInternalDao, and the generated id is
		// set as the event's "id" parameter before sending.
		if (objectMessage instanceof QPEvent && MessageDestination.INTERNAL.equals(messageDestination)) {
			QPEvent qpEvent = (QPEvent) objectMessage;
			JMSInternalJpa jmsInternalJpa = new JMSInternalJpa(qpEvent.getEventName());
			jmsInternalJpa = jmsInternalDao.create(jmsInternalJpa);
			qpEvent.setParameter("id", jmsInternalJpa.getId());
		}

	}

}
