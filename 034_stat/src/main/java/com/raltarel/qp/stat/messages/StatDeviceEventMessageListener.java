/*
 * Routes JMS device messages by their eventType property to a branch for each type, parsing the
 * payload JSON with parseObject. For each recognised type, the work runs while synchronized on a
 * lock keyed by agent id. It stores the event through the transactional wrapper when the message
 * should be saved, then hands the event to the Kettle job sender. A failure in those steps is
 * recorded with the parsed event and a handled flag, and the manager caches tied to that event
 * type are then cleared. Messages whose properties can't be read or whose payload can't be parsed
 * are recorded without a payload and go no further. AgentEvent messages are ignored and unknown
 * types are only logged.
 */
package com.raltarel.qp.stat.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;
import com.raltarel.qp.stat.event.device.PublishEvent;
import com.raltarel.qp.stat.kettle.KettleJobMessageSender;
import com.raltarel.qp.stat.monitoring.unitevent.StatDeviceControllerEventManagerBean;
import com.raltarel.qp.stat.monitoring.unitevent.StatDeviceEventManagerBean;
import com.raltarel.qp.stat.monitoring.unitevent.StatDevicePublishEventManagerBean;
import com.raltarel.qp.stat.shared.FailedEventsManager;
import com.raltarel.qp.stat.shared.jms.StatJMSUtil;
import com.raltarel.qp.stat.shared.locking.Semaphore;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Event listener bean for STAT device unit event Messages.
 */
public class StatDeviceEventMessageListener extends MessageListenerErrorHandler implements MessageListener {
    
    private static final Logger log = LoggerFactory.getLogger(StatDeviceEventMessageListener.class);
    
    /**
     * Jackson mapper used by parseObject; setMapper replaces it.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Source of per-agent monitor objects, so events whose agent id yields the same object are
     * handled one at a time.
     */
    private Semaphore semaphore = new Semaphore();

    /**
     * The three manager beans are used here only to clear caches after a failure; storing goes
     * through the transaction wrapper.
     */
    private StatDeviceEventManagerBean deviceEventManagerBean;

    private StatDevicePublishEventManagerBean devicePublishEventManagerBean;

    private StatDeviceControllerEventManagerBean deviceControllerEventManagerBean;

    /**
     * Wrapper whose methods run each store step in a transaction.
     */
    private StatDeviceEventMessageListenerTransaction statDeviceEventMessageListenerTransaction;
    
    private KettleJobMessageSender kettleJobMessageSender;
    
    private DefaultMessageListenerContainer deviceEventJmsContainer;

    private StatJMSUtil statJMSUtil = new StatJMSUtil();

    private FailedEventsManager failedEventsManager;

    @Override
    public void onMessage(Message message) {
        if (log.isDebugEnabled()) {
            log.debug("Received device event: {}", message);
        }

        String eventType = null;
        String eventPayload = null;
        // Both properties are read before any dispatch; if reading eventType fails, eventPayload
        // is still null when the catch logs it.
        try {
            eventType = message.getStringProperty("eventType");
            eventPayload = message.getStringProperty("payload");
        } catch (Throwable t) {
            // Failed to read the event message properties
            if (log.isDebugEnabled()) {
                log.debug("Exception while handling device event: {}", eventPayload, t);
            } else {
                log.error("Exception while handling device event.", QException.getQPStackTrace(t));
            }
            // Nothing was parsed, so the failure is recorded without a payload and processing
            // stops.
            failedEventsManager.saveFailedMessageWithoutPayload(message, t, deviceEventJmsContainer);
            return;
        }

        // Set to true once the store step returns, so a failure record can tell a failed store
        // from a failed Kettle send; only one case runs per message.
        boolean eventHandled = false;
        
        // String.valueOf turns a missing eventType into the text "null", which falls to the
        // default branch instead of making the switch throw.
        switch (String.valueOf(eventType)) {
            case "ConnectionEvent":
                // A null result means parseObject has already logged and recorded the failure, so
                // this case simply ends.
                ConnectionEvent cEvent = parseObject(message, eventPayload, ConnectionEvent.class);
                if (cEvent != null) {
                    synchronized (semaphore.getAgentSemaphore(cEvent.getDeviceInformation().getAgent().getJiqlId())) {
                        try {
                            // When the message is not to be saved, storing is skipped, but the
                            // event still counts as handled and is still sent to the Kettle job
                            // sender.
                            if (statJMSUtil.shouldEventBeSaved(message)) {
                                statDeviceEventMessageListenerTransaction.handleConnectionEvent(cEvent);
                            }
                            eventHandled = true;
                            kettleJobMessageSender.filterAndSendJob(cEvent);
                        } catch (Throwable throwable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception handling message. Clearing caches.", throwable);
                            } else {
                                log.error("Exception handling message. Clearing caches.", QException.getQPStackTrace(throwable));
                            }
                            // The failure record gets the parsed event and the handled flag along
                            // with the container.
                            failedEventsManager.saveFailedMessage(message, cEvent, eventHandled, throwable, deviceEventJmsContainer);
                            // Only the device manager caches are cleared for a plain connection
                            // event.
                            deviceEventManagerBean.clearCaches();
                        }
                    }
                }
                break;
            // Same flow as ConnectionEvent, but the store uses the overload for this type, which
            // goes to the device controller manager, whose caches are the ones cleared.
            case "DeviceControllerConnectionEvent":
                DeviceControllerConnectionEvent dcEvent = parseObject(message, eventPayload, DeviceControllerConnectionEvent.class);
                if (dcEvent != null) {
                    synchronized (semaphore.getAgentSemaphore(dcEvent.getDeviceInformation().getAgent().getJiqlId())) {
                        try {
                            if (statJMSUtil.shouldEventBeSaved(message)) {
                                statDeviceEventMessageListenerTransaction.handleConnectionEvent(dcEvent);
                            }
                            eventHandled = true;
                            kettleJobMessageSender.filterAndSendJob(dcEvent);
                        } catch (Throwable throwable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception handling message. Clearing caches.", throwable);
                            } else {
                                log.error("Exception handling message. Clearing caches.", QException.getQPStackTrace(throwable));
                            }
                            failedEventsManager.saveFailedMessage(message, dcEvent, eventHandled, throwable, deviceEventJmsContainer);
                            deviceControllerEventManagerBean.clearCaches();
                        }
                    }
                }
                break;
            case "PublishEvent":
                PublishEvent pEvent = parseObject(message, eventPayload, PublishEvent.class);
                if (pEvent != null) {
                    // Publish events carry the agent directly rather than inside device
                    // information.
                    synchronized (semaphore.getAgentSemaphore(pEvent.getAgent().getJiqlId())) {
                        try {
                            if (statJMSUtil.shouldEventBeSaved(message)) {
                                statDeviceEventMessageListenerTransaction.handlePublishEvent(pEvent);
                            }
                            eventHandled = true;
                            kettleJobMessageSender.filterAndSendJob(pEvent);
                        } catch (Throwable throwable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception handling message. Clearing caches.", throwable);
                            } else {
                                log.error("Exception handling message. Clearing caches.", QException.getQPStackTrace(throwable));
                            }
                            failedEventsManager.saveFailedMessage(message, pEvent, eventHandled, throwable, deviceEventJmsContainer);
                            // Publish caches are cleared only for this agent id, not as a whole.
                            devicePublishEventManagerBean.clearCaches(pEvent.getAgent().getJiqlId());
                        }
                    }
                }
                break;
            case "EndOfDayEvent":
                EndOfDayEvent eEvent = parseObject(message, eventPayload, EndOfDayEvent.class);
                if (eEvent != null) {
                    // End-of-day events hold the agent id itself, which serves as the lock key.
                    synchronized (semaphore.getAgentSemaphore(eEvent.getAgentId())) {
                        try {
                            if (statJMSUtil.shouldEventBeSaved(message)) {
                                statDeviceEventMessageListenerTransaction.handleEndOfDayEvent(eEvent);
                            }
                            eventHandled = true;
                            kettleJobMessageSender.filterAndSendJob(eEvent);
                        } catch (Throwable throwable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception handling message. Clearing caches.", throwable);
                            } else {
                                log.error("Exception handling message. Clearing caches.", QException.getQPStackTrace(throwable));
                            }
                            failedEventsManager.saveFailedMessage(message, eEvent, eventHandled, throwable, deviceEventJmsContainer);
                            // Both caches are cleared because the end-of-day transaction updates
                            // both the device controller manager and the device manager.
                            deviceControllerEventManagerBean.clearCaches();
                            deviceEventManagerBean.clearCaches();
                        }
                    }
                }
                break;
            // Agent events are neither stored nor sent, and they leave no failure record.
            case "AgentEvent": 
                //ignored
                break;
            // Printer events are stored by the device manager, whose caches are cleared on
            // failure.
            case "PrinterEventMessage": {
                PrinterEventMessage printerEventMessage = parseObject(message, eventPayload, PrinterEventMessage.class);
                if (printerEventMessage != null) {
                    synchronized (semaphore.getAgentSemaphore(printerEventMessage.getAgentId())) {
                        try {
                            if (statJMSUtil.shouldEventBeSaved(message)) {
                                statDeviceEventMessageListenerTransaction.handlePrinterEvent(printerEventMessage);
                            }
                            eventHandled = true;
                            kettleJobMessageSender.filterAndSendJob(printerEventMessage);
                        } catch (Throwable throwable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception handling message. Clearing caches.", throwable);
                            } else {
                                log.error("Exception handling message. Clearing caches.", QException.getQPStackTrace(throwable));
                            }
                            failedEventsManager.saveFailedMessage(message, printerEventMessage, eventHandled, throwable, deviceEventJmsContainer);
                            deviceEventManagerBean.clearCaches();
                        }
                    }
                }
                break;
            }
            default:
                // Unknown types are only logged; no failure record is saved.
                log.warn("Unknown device event type: {}", eventType);
        }
    }
    
    /**
     * Reads the payload as the given type. On any failure, including a payload Jackson can't read,
     * it logs the error, records the message without a payload and returns null so the calling
     * case stops.
     */
    private <T> T parseObject(Message message, String eventPayload, Class<T> classDefinition) {
        try {
            return mapper.readValue(eventPayload, classDefinition);
        } catch (Throwable throwable) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to parse device event of type {} : {}", classDefinition.getSimpleName(), eventPayload, throwable);
            } else {
                log.error("Unable to parse device event of type {} : {}", classDefinition.getSimpleName(), eventPayload, QException.getQPStackTrace(throwable));
            }
            // The failure is recorded here, so callers must not record the same parse failure
            // again.
            failedEventsManager.saveFailedMessageWithoutPayload(message, throwable, deviceEventJmsContainer);
            return null;
        }
    }
    
    @Autowired
    public void setDeviceEventManagerBean(StatDeviceEventManagerBean deviceEventManagerBean) {
        this.deviceEventManagerBean = deviceEventManagerBean;
    }

    @Autowired
    public void setDevicePublishEventManagerBean(StatDevicePublishEventManagerBean devicePublishEventManagerBean) {
        this.devicePublishEventManagerBean = devicePublishEventManagerBean;
    }

    @Autowired
    public void setDeviceControllerEventManagerBean(StatDeviceControllerEventManagerBean deviceControllerEventManagerBean) {
        this.deviceControllerEventManagerBean = deviceControllerEventManagerBean;
    }

    @Autowired
    public void setStatDeviceEventMessageListenerTransaction(StatDeviceEventMessageListenerTransaction statDeviceEventMessageListenerTransaction) {
        this.statDeviceEventMessageListenerTransaction = statDeviceEventMessageListenerTransaction;
    }

    @Autowired
    public void setKettleJobMessageSender(KettleJobMessageSender kettleJobMessageSender) {
        this.kettleJobMessageSender = kettleJobMessageSender;
    }

    @Autowired
    public void setFailedEventsManager(FailedEventsManager failedEventsManager) {
        this.failedEventsManager = failedEventsManager;
    }

    @Autowired
    public void setDeviceEventJmsContainer(DefaultMessageListenerContainer deviceEventJmsContainer) {
        this.deviceEventJmsContainer = deviceEventJmsContainer;
    }

    public DefaultMessageListenerContainer getDeviceEventJmsContainer() {
        return deviceEventJmsContainer;
    }
    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }
}
