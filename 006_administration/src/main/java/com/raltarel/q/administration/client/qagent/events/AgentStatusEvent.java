/*
 * Carries one of three kinds of agent update over a GWT event bus and hands it to the matching
 * handler method. Which callback runs depends on which constructor built the event, and at most
 * one runs per dispatch.
 */
package com.raltarel.q.administration.client.qagent.events;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;

public class AgentStatusEvent extends GwtEvent<AgentStatusEventHandler> {

    /**
     * Single key under which handlers register with the bus, returned by getAssociatedType for
     * every instance.
     */
    public static Type<AgentStatusEventHandler> TYPE = new Type<AgentStatusEventHandler>();

    private AgentStatusUI status;
    private AgentStatusUI.AgentStateUI agentState;
    private AgentStatusUI.ProfileStateUI profileState;
    private AgentProfileUI profile;

    public Type<AgentStatusEventHandler> getAssociatedType() {
        return TYPE;
    }

    public AgentStatusEvent(AgentStatusUI status) {
        this.status = status;
    }

    public AgentStatusEvent(AgentStatusUI.AgentStateUI agentState) {
        this.agentState = agentState;
    }

    public AgentStatusEvent(AgentStatusUI.ProfileStateUI profileState, AgentProfileUI profile) {
        this.profileState = profileState;
        this.profile = profile;
    }

    @Override
    protected void dispatch(AgentStatusEventHandler handler) {
        // The checks run in constructor order. A profile-state event built with a null state or a
        // null profile reaches no handler method.
        if (status != null) {
            handler.onStatusUpdate(status);
        } else if (agentState != null) {
            handler.onAgentStateUpdate(agentState);
        } else if (profileState != null && profile != null) {
            handler.onProfileStateUpdate(profileState, profile);
        }

    }
}
