/*
 * Receives a JMS message carrying statistics events as JSON in its "payload" string property,
 * saves the events through the transactional saver and then passes the message to the Kettle job
 * sender. A payload that cannot be parsed is stored without its parsed form; a message whose
 * property cannot be read is only logged and dropped. Any failure after parsing stores the message
 * together with its parsed form and clears the visit manager's caches for that branch.
 */
package com.raltarel.qp.stat.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.journey.visit.StatVisitEventManagerBean;
import com.raltarel.qp.stat.kettle.KettleJobMessageSender;
import com.raltarel.qp.stat.shared.FailedEventsManager;
import com.raltarel.qp.stat.shared.jms.StatJMSUtil;
import com.raltarel.qp.stat.shared.locking.Semaphore;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class StatVisitEventMessageListener extends MessageListenerErrorHandler implements MessageListener {
	private static final Logger log = LoggerFactory.getLogger(StatVisitEventMessageListener.class);

	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * Supplies the lock object onMessage synchronizes on for each branch id; it belongs to this
	 * listener instance.
	 */
	private Semaphore semaphore = new Semaphore();

	private StatVisitEventManagerBean visitEventManagerBean;

	private StatVisitEventMessageListenerTransaction statVisitEventMessageListenerTransaction;

	private KettleJobMessageSender kettleJobMessageSender;

	private FailedEventsManager failedEventsManager;

	private DefaultMessageListenerContainer visitEventJmsContainer;

	private StatJMSUtil statJMSUtil = new StatJMSUtil();

	@Override
	public void onMessage(Message message) {
		if (log.isDebugEnabled()) {
			log.debug("Received visit event: {}", message);
		}

		StatEventMessage statEventMessage = null;
		try {
			// The JSON is read from a message property, not from the message body.
			String payload = message.getStringProperty("payload");
			statEventMessage = mapper.readValue(payload, StatEventMessage.class);
		} catch (IOException e) {
			log.error("Could not deserialize JSON. Failed message saved to table failed_events");
			failedEventsManager.saveFailedMessageWithoutPayload(message, e, visitEventJmsContainer);
			return;
		} catch (JMSException e) {
			log.error("Could not read message from JMS queue");
			return;
		}

		// Events whose branch id maps to the same lock object run their save and send steps one at
		// a time.
		synchronized (semaphore.getBranchSemaphore(statEventMessage.getBranchId())) {
			boolean eventHandled = false;
			try {
				// When shouldEventBeSaved is false the save is skipped but the Kettle job is still
				// sent.
				if (statJMSUtil.shouldEventBeSaved(message)) {
					statVisitEventMessageListenerTransaction.saveVisitEventMessage(statEventMessage);
				}
				// Set only after the save step, so the failure handlers learn whether a failure
				// came from saving (false, the transaction rolled back) or from sending the Kettle
				// job (true, the save step already returned).
				eventHandled = true;
				kettleJobMessageSender.filterAndSendJob(statEventMessage);
			} catch (InvalidEventException e) {
				if (log.isDebugEnabled()) {
					log.debug("Got an invalid visit event message, will persist the message.", e);
				} else {
					log.error("Got an invalid visit event message, will persist the message.",
							QException.getQPStackTrace(e));
				}
				failedEventsManager.saveFailedMessage(message, statEventMessage, eventHandled, e,
						visitEventJmsContainer);
				// clear the branch caches so values left by the failed event do not affect the next one
				visitEventManagerBean.clearCaches(statEventMessage.getBranchId());
			} catch (Throwable e) {
				if (log.isDebugEnabled()) {
					log.debug("Exception handling visit event.", e);
				} else {
					log.error("Exception handling visit event.", QException.getQPStackTrace(e));
				}
				failedEventsManager.saveFailedMessage(message, statEventMessage, eventHandled, e,
						visitEventJmsContainer);
				visitEventManagerBean.clearCaches(statEventMessage.getBranchId());
			}
		}
	}

	@Autowired
	public void setVisitEventManagerBean(StatVisitEventManagerBean visitEventManagerBean) {
		this.visitEventManagerBean = visitEventManagerBean;
	}

	@Autowired
	public void setStatVisitEventMessageListenerTransaction(
			StatVisitEventMessageListenerTransaction statVisitEventMessageListenerTransaction) {
		this.statVisitEventMessageListenerTransaction = statVisitEventMessageListenerTransaction;
	}

	@Autowired
	protected void setKettleJobMessageSender(KettleJobMessageSender kettleJobMessageSender) {
		this.kettleJobMessageSender = kettleJobMessageSender;
	}

	@Autowired
	public void setFailedEventsManager(FailedEventsManager failedEventsManager) {
		this.failedEventsManager = failedEventsManager;
	}

	@Autowired
	public void setVisitEventJmsContainer(DefaultMessageListenerContainer visitEventJmsContainer) {
		this.visitEventJmsContainer = visitEventJmsContainer;
	}

	public DefaultMessageListenerContainer getVisitEventJmsContainer() {
		return visitEventJmsContainer;
	}

	public void setMapper(ObjectMapper mapper) {
		this.mapper = mapper;
	}

}
