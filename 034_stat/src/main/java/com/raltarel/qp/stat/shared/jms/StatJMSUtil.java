/*
 * Helpers for stat JMS consumers. They read the queue name a message arrived on and turn a payload
 * object into JSON text. They also decide, from the resendCounter and eventSaved message
 * properties, whether an event should be stored and whether it may trigger other events. The two
 * decision methods check the same properties in the same order but answer differently for a first
 * delivery. A message with no counter, or a counter of zero or less, is saved but never triggers.
 * The only state shared between calls is the ObjectMapper.
 */
package com.raltarel.qp.stat.shared.jms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.core.util.JsonUtil;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatJMSUtil {
    private static final Logger log = LoggerFactory.getLogger(StatJMSUtil.class);

    /**
     * A single default-configured Jackson mapper is reused for every serializePayload call.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns the queue name of the message destination, or null if the destination is not a queue.
     */
    public String getQueueFromMessage(Message message) throws JMSException {
        String destinationStr = null;
        try {
            Destination destination = message.getJMSDestination();
            if (destination instanceof Queue) {
                destinationStr = ((Queue) destination).getQueueName();
            }
            // A topic or null destination fails the instanceof check and yields null.
            return destinationStr;
        } catch (JMSException e) {
            // The whole message is dumped to the log, with the stack trace only at debug level,
            // and the original exception is rethrown to the caller.
            if (log.isDebugEnabled()) {
                log.debug("Unable to get destination from message. Dumping contents of message: {}", JsonUtil
                        .convert(message), e);
            } else {
                log.error("Unable to get destination from message. Dumping contents of message: {}", JsonUtil
                        .convert(message));
            }
            throw e;
        }
    }

    /**
     * Returns null both for a null payload and when Jackson cannot write it. That failure is
     * logged along with the incoming JMS message rather than thrown.
     */
    public String serializePayload(Object messageObject, Message jmsMessage) {

        String messageBody = null;
        if (messageObject != null) {
            try {
                messageBody = mapper.writeValueAsString(messageObject);
            } catch (JsonProcessingException e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                            "Unable to convert message to String when attempting to save failed message. Original incoming message: {}",
                            new Object[]{JsonUtil.convert(jmsMessage)}, e);
                } else {
                    log.error(
                            "Unable to convert message to String when attempting to save failed message. Original incoming message: {}",
                            JsonUtil.convert(jmsMessage));
                }
            }
        }

        return messageBody;
    }

    /**
     * Example: no resendCounter gives true, and a counter of 0 gives true. A counter of 2 with
     * eventSaved true gives false, while a counter of 2 with eventSaved absent or false gives
     * true.
     */
    public boolean shouldEventBeSaved(Message message) {
        try {
            if (!message.propertyExists("resendCounter")) {
                return true;
            }

            int counter = message.getIntProperty("resendCounter");
            if (counter <= 0) {
                return true;
            }

            if (message.propertyExists("eventSaved")) {
                if (message.getBooleanProperty("eventSaved")) {
                    return false;
                }
            }

            return true;
        } catch (JMSException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to determine whether event should be saved. Defaults to saving event: " + message
                        .toString(), e);
            } else {
                log.warn("Unable to determine whether event should be saved. Defaults to saving event: " + message
                        .toString());
            }
            // Any property read error defaults to saving.
            return true;
        }
    }

    /**
     * Only a resent message (counter above zero) whose event is not marked saved qualifies. For
     * example, a counter of 1 with eventSaved false gives true, and a counter of 0 gives false.
     */
    public boolean isEventCandidateToTriggerOtherEvent(Message message) {
        try {
            if (!message.propertyExists("resendCounter")) {
                return false;
            }

            int counter = message.getIntProperty("resendCounter");
            if (counter <= 0) {
                return false;
            }

            if (message.propertyExists("eventSaved")) {
                if (message.getBooleanProperty("eventSaved")) {
                    return false;
                }
            }

            return true;
        } catch (JMSException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to determine whether event should be saved. Defaults to saving event: " + message
                        .toString(), e);
            } else {
                log.warn("Unable to determine whether event should be saved. Defaults to saving event: " + message
                        .toString());
            }
            // Any property read error defaults to false, the opposite fallback of
            // shouldEventBeSaved.
            return false;
        }
    }


}
