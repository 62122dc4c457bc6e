/*
 * Consumes central journey JMS messages and handles only those whose eventType property is
 * "appointmentEvent". The JSON in the payload property is read into an AppointmentEvent. While a
 * per-branch lock is held, the event is stored through the transactional wrapper and then handed
 * to the Kettle job sender. A failure in those steps is recorded with the parsed event and a flag
 * saying whether storing finished, and the appointment caches for that event are cleared. Failures
 * while reading or parsing the message are recorded without a payload, and each failure record
 * also receives the listener container.
 */
package com.raltarel.qp.stat.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;
import com.raltarel.qp.stat.journey.StatAppointmentEventManagerBean;
import com.raltarel.qp.stat.kettle.KettleJobMessageSender;
import com.raltarel.qp.stat.shared.FailedEventsManager;
import com.raltarel.qp.stat.shared.jms.StatJMSUtil;
import com.raltarel.qp.stat.shared.locking.Semaphore;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * Event listener bean
 */
@Component
public class StatCentralJourneyEventMessageListener extends MessageListenerErrorHandler implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(StatCentralJourneyEventMessageListener.class);

    private StatAppointmentEventManagerBean statAppointmentEventManagerBean;

    private StatCentralJourneyEventMessageListenerTransaction statCentralJourneyEventMessageListenerTransaction;

    private KettleJobMessageSender kettleJobMessageSender;

    private FailedEventsManager failedEventsManager;

    private DefaultMessageListenerContainer appointmentEventJmsContainer;
    
    /**
     * Default Jackson mapper used for every payload; setMapper replaces it.
     */
    private ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Supplies the per-branch monitor objects that onMessage synchronizes on.
     */
    private Semaphore semaphore = new Semaphore();

    private StatJMSUtil statJMSUtil = new StatJMSUtil();

    @Override
    public void onMessage(Message message) {

        // Declared before the try so the outer catch can still log textMessage when parsing fails.
        AppointmentEvent appointmentEvent = null;
        String eventType = null;
        String textMessage = null;
        try {
            eventType = message.getStringProperty("eventType");
            textMessage = message.getStringProperty("payload");
            // Any other event type is dropped without a failure record.
            if (eventType.equals("appointmentEvent")) {
                log.debug("Got central journey event : {}", textMessage);
                appointmentEvent = mapper.readValue(textMessage, AppointmentEvent.class);
            } else {
                return;
            }

            // Events whose branch id yields the same monitor object are handled one at a time; an
            // event without a branch fails here and goes to the outer catch.
            synchronized (semaphore.getBranchSemaphore(appointmentEvent.getBranch().getId())) {

                boolean eventHandled = false;
                try {
                    // When the message is judged not to be saved, storing is skipped, but the
                    // event still counts as handled and is still sent to the Kettle job sender.
                    if (statJMSUtil.shouldEventBeSaved(message)) {
                        statCentralJourneyEventMessageListenerTransaction.handleEvent(appointmentEvent, textMessage);
                    }
                    // Set only after storing returns, so the failure record can tell a failed
                    // store from a failed job send.
                    eventHandled = true;
                    kettleJobMessageSender.filterAndSendJob(appointmentEvent);
                } catch (Throwable throwable) {
                    if (log.isDebugEnabled()) {
                        log.debug("Throwable exception while handling message. Saving message and clearing caches.", throwable);
                    } else {
                        log.error("Throwable exception while handling message. Saving message and clearing caches.", QException.getQPStackTrace(throwable));
                    }
                    failedEventsManager.saveFailedMessage(message, appointmentEvent, eventHandled, throwable, appointmentEventJmsContainer);
                    // Caches are cleared after every failure in this block, whichever step failed.
                    statAppointmentEventManagerBean.clearCaches(appointmentEvent);
                }
            }
        } catch (Throwable throwable) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while parsing appointment event: {}", textMessage, throwable);
            } else {
                log.error("Exception while parsing appointment event.", QException.getQPStackTrace(throwable));
            }
            // Reached on read or parse failures, on a missing branch, or when the inner failure
            // handling itself throws; the message is recorded without its parsed event.
            failedEventsManager.saveFailedMessageWithoutPayload(message, throwable, appointmentEventJmsContainer);
        }
    }

    @Autowired
    public void setStatAppointmentEventManagerBean(StatAppointmentEventManagerBean statAppointmentEventManagerBean) {
        this.statAppointmentEventManagerBean = statAppointmentEventManagerBean;
    }

    @Autowired
    public void setStatCentralJourneyEventMessageListenerTransaction(StatCentralJourneyEventMessageListenerTransaction statCentralJourneyEventMessageListenerTransaction) {
        this.statCentralJourneyEventMessageListenerTransaction = statCentralJourneyEventMessageListenerTransaction;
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
    public void setAppointmentEventJmsContainer(DefaultMessageListenerContainer appointmentEventJmsContainer) {
        this.appointmentEventJmsContainer = appointmentEventJmsContainer;
    }
    
    public DefaultMessageListenerContainer getAppointmentEventJmsContainer() {
        return appointmentEventJmsContainer;
    }
    
    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }
}
