/*
 * Event raised for an agent. It is typed DAEMON and stores the agent id as the qAgentId parameter,
 * which getAgentId reads back.
 */
package com.raltarel.qp.core.agent;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;

/**
 * Represents an event from a agent
 *
 */
public class AgentEvent extends QPEvent {

    public AgentEvent(String agentId, String eventTime, String eventName) {
        this.eventName = eventName;
        this.eventTime = eventTime;
        eventType = EventType.DAEMON;
        // The unit id is the ordinal of DAEMON, so it changes if the EventType constants are
        // reordered.
        unitId = (long) EventType.DAEMON.ordinal();
        setParameter("qAgentId", agentId);
    }

    public String getAgentId() {
        return (String) getParameter("qAgentId");
    }
}
