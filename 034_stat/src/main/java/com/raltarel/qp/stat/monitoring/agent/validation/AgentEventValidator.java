/*
 * Checks incoming agent events and throws InvalidEventFormatException at the first rule broken.
 * validateAgentEvent first checks the fields every event needs: the event itself, its type, and a
 * timestamp whose format is accepted. It then hands the event to validateEventType, which picks
 * the field rules for that event type. The one piece of shared state is the date formatter, which
 * all callers on an instance use under a lock.
 */
package com.raltarel.qp.stat.monitoring.agent.validation;

import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.event.agent.AgentEventTypeEnum;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation of agent interface events.
 */
public class AgentEventValidator {

    /**
     * The pattern is 23 characters up to the milliseconds, and a zone such as "+0100" adds 5 more,
     * which is where the length of 28 in isValidTimeStamp comes from.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
    private static final Logger log = LoggerFactory.getLogger(AgentEventValidator.class);

    /**
     * Validates an agent event object.
     *
     * @param agentEvent The agent event object.
     * @throws InvalidEventFormatException If the event contains errors.
     */
    public void validateAgentEvent(AgentEvent agentEvent) throws InvalidEventFormatException {

        // This null check must come first, because every later message calls toString on the
        // event.
        if (agentEvent == null) {
            throw new InvalidEventFormatException("Agent event is null");
        }

        if (agentEvent.getEventType() == null) {
            throw new InvalidEventFormatException("Missing event type in message : " + agentEvent.toString());
        }

        if (agentEvent.getTimestamp() == null) {
            throw new InvalidEventFormatException("Missing timestamp in message : " + agentEvent.toString());
        }

        // This runs only after the null check above, since isValidTimeStamp calls length() on the
        // string straight away.
        if (!isValidTimeStamp(agentEvent.getTimestamp())) {
            throw new InvalidEventFormatException("Timestamp is invalid in message : " + agentEvent.toString());
        }

        validateEventType(agentEvent);

    }

    private boolean isValidTimeStamp(String timestamp) {

        // This cheap length check rejects wrong-sized strings before they reach the parser and the
        // lock.
        if (timestamp.length() != 28) {
            return false;
        }
        try {
            // SimpleDateFormat keeps mutable state while parsing, so concurrent use of this one
            // shared instance must be serialized.
            synchronized (dateFormatter) {
                // The parsed value is thrown away; only whether parse throws decides the result.
                dateFormatter.parse(timestamp);
            }
            return true;

        } catch (Exception e) {
            log.error("Invalid timestamp : \"{}\"", timestamp);
            return false;
        }
    }

    protected void validateEventType(AgentEvent agentEvent) throws InvalidEventFormatException {

        AgentEventTypeEnum eventType = agentEvent.getEventType();

        // END_OF_DAY and AGENT_RETIRE return before the general id check below, so end-of-day
        // events never need an id.
        if (AgentEventTypeEnum.END_OF_DAY.equals(eventType)) {
            validateEndOfDayEvent(agentEvent);
            return;
        } else if (AgentEventTypeEnum.AGENT_RETIRE.equals(eventType)) {
            validateAgentRetireEvent(agentEvent);
            return;
        } else if (StringUtils.isEmpty(agentEvent.getId())) {
            throw new InvalidEventFormatException("Missing id in message : " + agentEvent.toString());
        }

        // By this point the id is known to be non-empty.
        if (AgentEventTypeEnum.DISCONNECT.equals(eventType)) {
            validateDisconnectEvent(agentEvent);
        } else if (AgentEventTypeEnum.CONNECT.equals(eventType)) {
            validateConnectEvent(agentEvent);
        } else {
            // Any other event type is rejected, so a new enum value fails until a branch is added
            // for it.
            throw new InvalidEventFormatException("Unvalidated agent event : " + agentEvent.toString());
        }

    }

    private void validateAgentRetireEvent(AgentEvent agentEvent) throws InvalidEventFormatException {
        if (StringUtils.isEmpty(agentEvent.getId())) {
            throw new InvalidEventFormatException("Agent retire is missing agent id : " + agentEvent.toString());
        }

    }

    private void validateEndOfDayEvent(AgentEvent agentEvent) throws InvalidEventFormatException {

        // End-of-day events must leave version, ip, agent name and source all null.
        if (agentEvent.getVersion() != null || agentEvent.getIp() != null
                || agentEvent.getAgentName() != null || agentEvent.getSource() != null) {
            throw new InvalidEventFormatException("Agent disconnect event contains invalid field : "
                    + agentEvent.toString());
        }

    }

    /**
     * Validates an agent disconnect event.
     *
     * @param agentEvent The agent event object.
     * @throws InvalidEventFormatException If the event contains errors.
     */
    protected void validateDisconnectEvent(AgentEvent agentEvent) throws InvalidEventFormatException {

        // Disconnect events must leave version, ip and agent name null but must carry a source;
        // the null-field check runs first.
        if (!(agentEvent.getVersion() == null
                && agentEvent.getIp() == null
                && agentEvent.getAgentName() == null)) {
            throw new InvalidEventFormatException("Agent disconnect event contains invalid field : "
                    + agentEvent.toString());
        } else if (agentEvent.getSource() == null) {
            throw new InvalidEventFormatException("Missing source type in message : " + agentEvent.toString());
        }

    }

    /**
     * Validates an agent connect event.
     *
     * @param agentEvent The agent event object.
     * @throws InvalidEventFormatException If the event contains errors.
     */
    protected void validateConnectEvent(AgentEvent agentEvent) throws InvalidEventFormatException {

        // StringUtils.isEmpty treats both null and "" as missing, so connect events need all three
        // values non-empty, and also a non-null source.
        if (StringUtils.isEmpty(agentEvent.getVersion())
                || StringUtils.isEmpty(agentEvent.getIp()) || StringUtils.isEmpty(agentEvent.getAgentName())) {
            throw new InvalidEventFormatException("Agent connect event is missing required fields : "
                    + agentEvent.toString());
        } else if (agentEvent.getSource() == null) {
            throw new InvalidEventFormatException("Missing source type in message : " + agentEvent.toString());
        }

    }

}
