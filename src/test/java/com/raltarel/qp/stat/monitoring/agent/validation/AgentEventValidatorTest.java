/*
 * Unit tests for AgentEventValidator.validateAgentEvent, which signals an invalid event by
 * throwing InvalidEventFormatException. The event helper builds an event with type, source, id and
 * a timestamp carrying a zone offset, and each test adds or breaks one field. The rules covered
 * are these: a CONNECT event needs version, ip and a non-empty name, from either source; an
 * END_OF_DAY event built with a source is rejected; and a timestamp must carry its offset.
 */
package com.raltarel.qp.stat.monitoring.agent.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.agent.AgentChannelEnum;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.event.agent.AgentEventTypeEnum;

import org.junit.Test;

public class AgentEventValidatorTest {

    private final AgentEventValidator validator = new AgentEventValidator();

    private AgentEvent event(AgentEventTypeEnum type, AgentChannelEnum source) {
        AgentEvent event = new AgentEvent();
        event.setEventType(type);
        event.setSource(source);
        event.setId("agent1");
        event.setTimestamp("2024-03-01T10:15:30.000+0100");
        return event;
    }

    /**
     * Turns the exception into false, so one test can check both acceptance and rejection on the
     * same event.
     */
    private boolean accepts(AgentEvent event) {
        try {
            validator.validateAgentEvent(event);
            return true;
        } catch (InvalidEventFormatException e) {
            return false;
        }
    }

    @Test
    public void connectEventWithVersionIpAndNameIsValid() throws Exception {
        AgentEvent event = event(AgentEventTypeEnum.CONNECT, AgentChannelEnum.JIQL);
        event.setVersion("5.2");
        event.setIp("10.0.0.1");
        event.setAgentName("Branch agent");
        assertTrue(accepts(event));
        // An empty name counts as a missing one.
        event.setAgentName("");
        assertFalse(accepts(event));
    }

    @Test(expected = InvalidEventFormatException.class)
    public void connectEventWithoutIpIsRejected() throws Exception {
        // DAEMON as the source shows that the ip rule applies to both sources, not only JIQL.
        AgentEvent event = event(AgentEventTypeEnum.CONNECT, AgentChannelEnum.DAEMON);
        event.setVersion("5.2");
        event.setAgentName("Branch agent");
        validator.validateAgentEvent(event);
    }

    @Test(expected = InvalidEventFormatException.class)
    public void endOfDayEventWithSourceIsRejected() throws Exception {
        // The only other field this event has beyond type and timestamp is the helper's JIQL
        // source and id.
        validator.validateAgentEvent(event(AgentEventTypeEnum.END_OF_DAY, AgentChannelEnum.JIQL));
    }

    @Test(expected = InvalidEventFormatException.class)
    public void timestampWithoutZoneIsRejected() throws Exception {
        AgentEvent event = event(AgentEventTypeEnum.DISCONNECT, AgentChannelEnum.JIQL);
        // The same timestamp as the helper's, with only the offset removed.
        event.setTimestamp("2024-03-01T10:15:30.000");
        validator.validateAgentEvent(event);
    }
}
