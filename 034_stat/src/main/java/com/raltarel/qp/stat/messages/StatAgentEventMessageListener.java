/*
 * Receives JMS messages whose eventType and payload string properties carry agent or branch events
 * as JSON. Each payload is parsed with Jackson and passed to
 * StatAgentEventMessageListenerTransaction for storage, then handed to KettleJobMessageSender.
 * Branch events are synchronized on a monitor that Semaphore supplies per branch id, while all
 * agent events share one static lock. A header or parse failure saves the message without its
 * payload. A failure during handling saves the parsed event, with a flag saying whether storage
 * finished, and then clears the related manager caches.
 */
package com.raltarel.qp.stat.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.BranchEventManagerBean;
import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.agent.AgentChannelEnum;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.kettle.KettleJobMessageSender;
import com.raltarel.qp.stat.monitoring.agent.StatAgentEventManagerBean;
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
public class StatAgentEventMessageListener extends MessageListenerErrorHandler implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(StatAgentEventMessageListener.class);

    /**
     * Parses the payload property into a BranchEvent or an AgentEvent, and setMapper can replace
     * it.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Supplies the monitor object that handleBranchEvent synchronizes on for each branch id.
     */
    private Semaphore semaphore = new Semaphore();
    /**
     * Because this lock is static, every instance of this listener and every consumer thread
     * processes agent events through this single monitor.
     */
    private static final Object AGENT_LOCK = new Object();

    private StatAgentEventManagerBean agentEventManagerBean;
    private BranchEventManagerBean branchEventManagerBean;
    private StatAgentEventMessageListenerTransaction statAgentEventMessageListenerTransaction;
    private KettleJobMessageSender kettleJobMessageSender;
    private FailedEventsManager failedEventsManager;

    private DefaultMessageListenerContainer agentEventJmsContainer;
    /**
     * Decides whether a message's event is stored, and reads the queue destination of agent
     * messages.
     */
    private StatJMSUtil statJMSUtil = new StatJMSUtil();

    @Override
    public void onMessage(Message message) {
        String eventType = null;
        String textMessage = null;
        // Both properties are read before any dispatch. If either read throws, the message is
        // saved without its payload and nothing else runs.
        try {
            eventType = message.getStringProperty("eventType");
            textMessage = message.getStringProperty("payload");
        } catch (Throwable t) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get JMS headers for agent event: {}", message, t);
            } else {
                log.error("Unable to get JMS headers for agent event.", QException.getQPStackTrace(t));
            }
            failedEventsManager.saveFailedMessageWithoutPayload(message, t, agentEventJmsContainer);
            return;
        }

        // Any eventType other than these two, or a missing one, is dropped without being saved or logged.
        switch (String.valueOf(eventType)) {
        case "agentEvent":
            handleAgentEvent(message, textMessage);
            break;
        case "branchEvent":
            handleBranchEvent(message, textMessage);
            break;
        default:
            // Unknown event
            break;
        }

    }

    private void handleBranchEvent(Message message, String textMessage) {
        BranchEvent branchEvent = null;
        try {
            // If Jackson cannot parse the payload, the message is saved without its payload, and
            // nothing is locked or stored.
            branchEvent = mapper.readValue(textMessage, BranchEvent.class);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while parsing branch event: {}", textMessage, e);
            } else {
                log.error("Exception while parsing branch event.", QException.getQPStackTrace(e));
            }
            failedEventsManager.saveFailedMessageWithoutPayload(message, e, agentEventJmsContainer);
            return;
        }

        // Records whether storage finished before a failure, so saveFailedMessage can tell a
        // failed save apart from a failure later in Kettle job sending.
        boolean eventHandled = false;

        // Holding the branch's monitor keeps the storage and Kettle sending of events that share
        // that monitor from interleaving across consumer threads.
        synchronized (semaphore.getBranchSemaphore(branchEvent.getId())) {
            try {
                // When shouldEventBeSaved is false, the event is not stored, but it is still
                // marked handled and still passed to the Kettle sender.
                if (statJMSUtil.shouldEventBeSaved(message)) {
                    // This call goes through the injected Spring bean so its transaction applies,
                    // which means a failure rolls storage back before the catch below runs.
                    statAgentEventMessageListenerTransaction.handleBranchEvent(branchEvent);
                }
                eventHandled = true;

                // Send JMS message to Kettle job queue, if any job exists for this event type
                kettleJobMessageSender.filterAndSendJob(branchEvent);
            } catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception while handling message. Clearing caches and saving message.", e);
                } else {
                    log.error("Exception while handling message. Clearing caches and saving message.",
                            QException.getQPStackTrace(e));
                }
                failedEventsManager.saveFailedMessage(message, branchEvent, eventHandled, e,
                        agentEventJmsContainer);
                // The branch id is narrowed through intValue before it is widened to long, so the
                // cache key matches the id's int value.
                branchEventManagerBean.clearCaches((long) branchEvent.getId().intValue());
            }
        }
    }

    private void handleAgentEvent(Message message, String textMessage) {
        AgentEvent agentEvent = null;
        String queueDestination = null;
        try {
            agentEvent = mapper.readValue(textMessage, AgentEvent.class);
            // The queue destination is read from the message here and passed on to storage, and a
            // JMSException at this point is treated like a parse failure.
            queueDestination = statJMSUtil.getQueueFromMessage(message);
        } catch (JMSException | IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while parsing agent event: {}", textMessage, e);
            } else {
                log.error("Exception while parsing agent event.", QException.getQPStackTrace(e));
            }
            failedEventsManager.saveFailedMessageWithoutPayload(message, e, agentEventJmsContainer);
            return;
        }

        boolean eventHandled = false;

        // With one static lock for all agent events, agent messages are processed strictly one at
        // a time, whatever the agent.
        synchronized (AGENT_LOCK) {
            try {
                // Marks events whose source is the JIQL channel, and this flag goes only to the
                // Kettle sender.
                boolean isJiqlEvent = AgentChannelEnum.JIQL.equals(agentEvent.getSource());
                if (statJMSUtil.shouldEventBeSaved(message)) {
                    statAgentEventMessageListenerTransaction.handleAgentEvent(agentEvent, queueDestination);
                }
                eventHandled = true;

                // Send JMS message to Kettle job queue, if any job exists for this event type
                kettleJobMessageSender.filterAndSendJob(agentEvent, isJiqlEvent);
            } catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception while handling message. Clearing caches and saving message.", e);
                } else {
                    log.error("Exception while handling message. Clearing caches and saving message.",
                            QException.getQPStackTrace(e));
                }
                failedEventsManager.saveFailedMessage(message, agentEvent, eventHandled, e,
                        agentEventJmsContainer);
                // After the failed message is saved, this clears the agent manager's caches for
                // the event's id.
                agentEventManagerBean.clearCaches(agentEvent.getId());
            }
        }
    }

    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Autowired
    public void setAgentEventManagerBean(StatAgentEventManagerBean agentEventManagerBean) {
        this.agentEventManagerBean = agentEventManagerBean;
    }

    @Autowired
    public void setBranchEventManagerBean(BranchEventManagerBean branchEventManagerBean) {
        this.branchEventManagerBean = branchEventManagerBean;
    }

    @Autowired
    public void setStatAgentEventMessageListenerTransaction(
            StatAgentEventMessageListenerTransaction statAgentEventMessageListenerTransaction) {
        this.statAgentEventMessageListenerTransaction = statAgentEventMessageListenerTransaction;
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
    public void setAgentEventJmsContainer(DefaultMessageListenerContainer agentEventJmsContainer) {
        this.agentEventJmsContainer = agentEventJmsContainer;
    }

    public DefaultMessageListenerContainer getAgentEventJmsContainer() {
        return agentEventJmsContainer;
    }

}
