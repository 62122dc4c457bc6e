/*
 * Records stat event messages that failed processing, so they can be kept or retried. It builds a
 * StatFailedEvent from the JMS message's properties and a serialized payload, then stores it
 * through FailedEventsDAO. If storing throws, it pauses the listener container and sends the event
 * back out through FailedEventSender with resendDelay. If that send also fails, the original error
 * is rethrown for unhandled events and only logged for handled ones. Stored events can be listed
 * and replayed. A replay deletes its row only after the send succeeds, and replays are serialized
 * by a static lock.
 */
package com.raltarel.qp.stat.shared;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.FailedEventsDAO;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.event.StatFailedEvent;
import com.raltarel.qp.stat.event.TinyStatFailedEvent;
import com.raltarel.qp.stat.messages.StatMessageListenerController;
import com.raltarel.qp.stat.shared.jms.StatJMSUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class FailedEventsManager {
	private static final Logger log = LoggerFactory
			.getLogger(FailedEventsManager.class);
	/**
	 * Static, so replays are serialized across every instance of this class, not just within one
	 * bean.
	 */
	private static final Object FAILED_MESSAGE_SEMAPHORE = new Object();
	/**
	 * Kept as text with a default of "300" and parsed by init, so a malformed value is logged
	 * instead of failing startup.
	 */
	@Value("${stat.messageListener.failure.resend_delay:300}")
	private String resendDelaySetting;
	/**
	 * Kept as text with a default of "true" and parsed lazily by isSimplifiedJMSBackOff on first
	 * use.
	 */
	@Value("${stat.messageListener.failure.simplifiedJMSBackOff:true}")
	private String simplifiedJMSBackOffSetting;
	/**
	 * Passed to failedEventSender.sendEvent with every re-queued event. It is set only by init.
	 */
	private int resendDelay;
	/**
	 * Null until the first isSimplifiedJMSBackOff call, which caches the parsed setting here.
	 */
	private Boolean simplifiedJMSBackOff;
	private FailedEventsDAO failedEventsDao;
	private FailedEventSender failedEventSender;
	private StatMessageListenerController statMessageListenerController;
	/**
	 * Created directly rather than injected, so each manager has its own helper.
	 */
	private StatJMSUtil statJMSUtil = new StatJMSUtil(); 
	
	@PostConstruct
	public void init() {
        // Set before parsing so the warning can report the fallback, and the field stays 300 when
        // parsing fails. A value such as "5m", or a null setting, makes parseInt throw
        // NumberFormatException.
        resendDelay = 300;
		try {
			resendDelay = Integer.parseInt(resendDelaySetting);
		} catch (Throwable t) {
			log.warn(
					"Unable to use setting for stat.messageListener.failure.resend_delay ({}), it is not a valid integer, using default {}.",
					resendDelaySetting, resendDelay);
		}
	}

	/**
	 * Delegates with a null parsed payload and eventHandled false. If both storing and re-queueing
	 * fail, the storage error therefore reaches the caller instead of only being logged.
	 */
	public void saveFailedMessageWithoutPayload(Message message, Throwable t, DefaultMessageListenerContainer eventJmsContainer) {
		Object NO_PAYLOAD = null;
		boolean NOT_HANDLED = false;
		saveFailedMessage(message, NO_PAYLOAD, NOT_HANDLED, t, eventJmsContainer);
	}

	/**
	 * Serializes the payload and inserts a failure record. On any Throwable it falls back to a
	 * re-queue with a delay. The outcome depends on eventHandled: unhandled events rethrow the
	 * storage error when re-queueing fails, while handled events end in logFatalError with no
	 * exception.
	 */
	public void saveFailedMessage(Message message, Object parsedPayload, boolean eventHandled, Throwable t, DefaultMessageListenerContainer eventJmsContainer) {
		try {
			String payload = statJMSUtil.serializePayload(parsedPayload, message);
			saveMessage(message, payload, t, eventHandled);
		} catch (Throwable e) {
			// Runs before any back-off decision, so every path after a storage failure leaves the
			// container paused.
			statMessageListenerController.pauseMessageListener(eventJmsContainer);
			// Simplified back-off applies only to handled events that statJMSUtil says should not
			// be saved. These skip the re-queue and rethrow to the caller.
			if (isSimplifiedJMSBackOff() && eventHandled && !statJMSUtil.shouldEventBeSaved(message)){
				log.debug("Executing simplified JMS backoff for message: {}", message.toString());
				throw new RuntimeException(e);
			}
			try {
				reQueueMessage(message, parsedPayload, eventHandled);
			} catch (Throwable reQueueException) {
				/*On re-queue error, impossible to recover.*/
				log.debug("Unable to re-queue failed message.", reQueueException);
				// Events that were not handled are rethrown to the caller
				if (!eventHandled){
					// Wraps e, the storage error, not reQueueException, so the caller sees why
					// saving failed.
					throw new RuntimeException(e);
				}
				// Handled events stop here with only a log entry, so the caller continues
				// normally.
				logFatalError(parsedPayload, reQueueException);
			}
		}
	}
	
    /**
     * Boolean.valueOf yields true only for "true", ignoring case, so any other text such as "yes"
     * turns the back-off off. A null setting counts as true.
     */
    private boolean isSimplifiedJMSBackOff() {
		if (simplifiedJMSBackOff == null) {
			if (simplifiedJMSBackOffSetting != null) {
				simplifiedJMSBackOff = Boolean.valueOf(simplifiedJMSBackOffSetting);
			} else {
				simplifiedJMSBackOff = Boolean.TRUE;
			}
		}
		return simplifiedJMSBackOff;
	}

	/**
	 * Reflectively calls a public no-argument getEventIdInStat on the payload's runtime class. The
	 * result is logged as the event id only when it is a Long; otherwise the id is logged as null.
	 */
	protected void logFatalError(Object parsedMessage, Throwable t) {
		if (parsedMessage == null) {
			log.error("Unable to save failed message state.", t);
		} else {
			Long eventId = null;
			Class c = parsedMessage.getClass();
			String eventType = c.getSimpleName();
			try {
				Method m = c.getMethod("getEventIdInStat");
				if (m != null) {
					Object value = m.invoke(parsedMessage);
					if (value instanceof Long) {
						eventId = (Long) value;
					}
				}
			} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
				// A payload without the getter, or whose getter throws, is still logged below with
				// a null id. The lookup error only appears at trace level.
				if (log.isTraceEnabled()) {
					log.trace("Exception while trying to figure out eventIdInStat: ", ex);
				}
			}
			log.error("Unable to save failed message state. Event type: {}, event id: {}", eventType, eventId, t);
		}
	}

	/**
	 * throwable must not be null, since its class name and message are copied into the record. The
	 * stored body is also parsed into a StatEventMessage, and both objects go to the DAO, which
	 * returns the generated id.
	 */
	public Long saveMessage(Message message, String messageBody, Throwable throwable, Boolean eventSaved) throws Exception {
		StatFailedEvent statFailedEvent = getStatFailedEvent(message, messageBody, eventSaved);
		statFailedEvent.setExceptionType(throwable.getClass().getCanonicalName());
		statFailedEvent.setExceptionMessage(throwable.getMessage());
		// Null when the body is not JSON matching StatEventMessage, so insert can receive a null
		// second argument.
		StatEventMessage statEventMessage = getStatEventMessage(statFailedEvent.getMessage());
		Long failedEventId = failedEventsDao.insert(statFailedEvent, statEventMessage);
		log.info("Saving failed event. id {}, eventType : {}, message: {}",
				new Object[] {failedEventId, statFailedEvent.getEventType(), statFailedEvent.getMessage()});
		return failedEventId;
	}

	public void reQueueMessage(Message message, Object parsedPayload, boolean eventSaved) throws Exception {
		reQueue(message, parsedPayload, eventSaved);
	}

	/**
	 * Serializes the payload again rather than reusing a body from saveFailedMessage. It then
	 * builds the event with the same getStatFailedEvent used for storage.
	 */
	private void reQueue(Message message, Object parsedPayload, boolean eventSaved) throws JMSException {
		String messageBody = statJMSUtil.serializePayload(parsedPayload, message);
		StatFailedEvent statFailedEvent = getStatFailedEvent(message, messageBody, eventSaved);
		// Read again only when present, so the version getStatFailedEvent set, which defaults
		// to 1, is kept otherwise.
		if (message.propertyExists("messageVersion")) {
			statFailedEvent.setMessageVersion(message.getIntProperty("messageVersion"));
		}
		log.debug("Re-queueing message of type {}, event saved: {}", statFailedEvent.getEventType(), statFailedEvent.getEventSaved());
		// The configured delay applies only here; replayFailedMessage calls sendEvent without a
		// delay.
		failedEventSender.sendEvent(statFailedEvent, resendDelay);
	}

	/**
	 * Event type and destination are set before the body, and the body is set before the counter,
	 * version and first-failure time. A failure reading the payload or the version propagates as
	 * JMSException. An unreadable event type stays unset, and an unreadable resend counter becomes
	 * 0.
	 */
	private StatFailedEvent getStatFailedEvent(Message message, String messageBody, Boolean eventSaved) throws JMSException {
		StatFailedEvent statFailedEvent = new StatFailedEvent();
		statFailedEvent.setEventSaved(eventSaved);
		setEventType(message, statFailedEvent);
		statFailedEvent.setDestination(statJMSUtil.getQueueFromMessage(message));
		setMessage(message, messageBody, statFailedEvent);
		statFailedEvent.setResendCounter(getResendCounter(message));
		setMessageVersion(message, statFailedEvent);
		setTimestampFirstFailure(message, statFailedEvent);
		return statFailedEvent;
	}

	/**
	 * An absent property leaves the timestamp unset; only a read error sets it to the current
	 * time.
	 */
	private void setTimestampFirstFailure(Message message, StatFailedEvent statFailedEvent) {
		try {
			if (message.propertyExists("timestampFirstFailure")) {
				statFailedEvent.setTimestampFirstFailure(new Timestamp(message.getLongProperty("timestampFirstFailure")));
			}
		} catch (JMSException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to get timestamp of first failure. Dumping contents of message: {}. Setting timestamp to now.", JsonUtil.convert(message), e);
			} else {
				log.warn("Unable to get timestamp of first failure. Dumping contents of message: {}. Setting timestamp to now.", JsonUtil.convert(message));
			}
			statFailedEvent.setTimestampFirstFailure(new Timestamp(System.currentTimeMillis()));
		}
	}

    /**
     * Defaults to 1 and is overwritten when the property exists. A read error is logged and
     * rethrown, so the whole record build fails.
     */
    private void setMessageVersion(Message message, StatFailedEvent statFailedEvent) throws JMSException {
		try {
			statFailedEvent.setMessageVersion(1);

			if (message.propertyExists("messageVersion")) {
				statFailedEvent.setMessageVersion(message.getIntProperty("messageVersion"));
			}
		} catch (JMSException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to get message version from message. Dumping contents of event: {}. Dumping contents of original message {}.", JsonUtil.convert(message), e);
			} else {
				log.error("Unable to get message version from message. Dumping contents of event: {}. Dumping contents of original message {}.", JsonUtil.convert(message));
			}
			throw e;
		}
	}

	/**
	 * A JMS message without the property gives a null event type. A read error is logged and
	 * leaves the type unset.
	 */
	private void setEventType(Message message, StatFailedEvent statFailedEvent) {
		try {
			statFailedEvent.setEventType(message.getStringProperty("eventType"));
		} catch (JMSException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to get event type from message. Dumping contents of event: {}. Dumping contents of original message {}.", JsonUtil.convert(message), e);
			} else {
				log.warn("Unable to get event type from message. Dumping contents of event: {}. Dumping contents of original message {}.", JsonUtil.convert(message));
			}
		}
	}

	/**
	 * A non-null serialized body wins. Only a null body falls back to the message's "payload"
	 * string property, and an error reading that property is rethrown.
	 */
	private void setMessage(Message message, String messageBody, StatFailedEvent statFailedEvent) throws JMSException {
		if (messageBody == null) {
			try {
				messageBody = message.getStringProperty("payload");
			} catch (JMSException e) {
				if (log.isDebugEnabled()) {
					log.debug("Unable to save get payload from message. Dumping contents of event: {}. Dumping contents of original message: {}.",
							new Object[] { statFailedEvent, JsonUtil.convert(message), e });
				} else {
					log.error("Unable to save get payload from message. Dumping contents of event: {}. Dumping contents of original message: {}.",
							statFailedEvent, JsonUtil.convert(message));
				}
				throw e;
			}
		}
		statFailedEvent.setMessage(messageBody);
	}

	private Integer getResendCounter(Message message) {
		/*After having failed once, message should have resend counter and timestamp of first failure set*/
		int resendCounter = 0;
		try {
			if (message.propertyExists("resendCounter")) {
				resendCounter = message.getIntProperty("resendCounter");
			}
		} catch (JMSException e) {
			/*On failure should store message for later investigation, continue*/
			if (log.isDebugEnabled()) {
				log.debug("Unable to get resend counter from message. Dumping contents of original message: {}. Job will get 0 as resend counter.",
						JsonUtil.convert(message), e);
			} else {
				log.warn("Unable to get resend counter from message. Dumping contents of original message: {}. Job will get 0 as resend counter.",
						JsonUtil.convert(message));
			}
		}
		// 0 when the property is absent or cannot be read as an int.
		return resendCounter;
	}
	
	public List<TinyStatFailedEvent> getFailedEvents() throws QException {
		return failedEventsDao.getFailedEvents();
	}

	/**
	 * Returns false when no row has the id. Otherwise it sends the stored event as is and deletes
	 * the row only on success, so a failed send leaves the row in place for another replay.
	 */
	public boolean replayFailedMessage(Long failedMessageId) throws QException {
		synchronized (FAILED_MESSAGE_SEMAPHORE) {
			/* Read message from table and block it from being sent to JMS
			destination before deleting message, to avoid race condition */
			StatFailedEvent failedMessage = failedEventsDao.getFailedMessage(failedMessageId);
			if (failedMessage == null) {
				log.warn("Unable to replay failed message with id : " + failedMessageId);
				return false;
			}
			boolean sendSuccess = failedEventSender.sendEvent(failedMessage);
			if (sendSuccess) {
				failedEventsDao.delete(failedMessageId);
			}
			return sendSuccess;
		}
	}

	/**
	 * A new ObjectMapper is built on each call. A parse failure surfaces as an IOException, which
	 * is turned into null rather than an error.
	 */
	protected StatEventMessage getStatEventMessage(String messageBody) {
		try {
			return new ObjectMapper().readValue(messageBody, StatEventMessage.class);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Setter injection. All three collaborators must be set before saveFailedMessage or
	 * replayFailedMessage is used.
	 */
	@Autowired
	public void setFailedEventSender(FailedEventSender failedEventSender) {

		this.failedEventSender = failedEventSender;
	}

	@Autowired
	public void setFailedEventsDao(FailedEventsDAO failedEventsDao) {

		this.failedEventsDao = failedEventsDao;
	}

	@Autowired
	public void setStatMessageListenerController(StatMessageListenerController statMessageListenerController) {

		this.statMessageListenerController = statMessageListenerController;
	}
}
