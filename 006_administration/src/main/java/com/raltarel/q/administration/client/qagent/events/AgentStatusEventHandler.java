/*
 * Callback contract for agent status events, with one method per kind of update that
 * AgentStatusEvent dispatches; an implementer gets at most one call per event.
 */
package com.raltarel.q.administration.client.qagent.events;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;

public interface AgentStatusEventHandler extends EventHandler {

    void onStatusUpdate(AgentStatusUI agentStatus);
    void onAgentStateUpdate(AgentStatusUI.AgentStateUI agentState);
    void onProfileStateUpdate(AgentStatusUI.ProfileStateUI profileState, AgentProfileUI profile);
}
