/*
 * Details of one agent for its edit page, plus two enums of actions for the agent and for its
 * profile. Every value is set through plain setters; nothing here links the flags, the status and
 * the enums.
 */
package com.raltarel.q.administration.shared.domain.agent;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The details of one queue agent shown on its edit page, with the actions that can be run on it.
 */
public class AgentDetailsUI implements IsSerializable {

    /**
     * Only declared here; no member of this class stores or checks one of these values.
     */
    public enum AgentActionUI {
        START, STOP, RESET_DATABASE, RESET_CFM_LOGIC, RESET_CFM_MEDIA
    }

    public enum ProfileActionUI {
        PREPARE_FOR_SYNCHRONIZATION, FORCE_SYNCHRONIZATION, DEPLOY
    }

    private String id;
    private String name;
    private String host;
    /**
     * A plain flag read by the client; the class does not derive it from agentStatus.
     */
    private boolean actionsSupported;
    private AgentStatusUI agentStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isActionsSupported() {
        return actionsSupported;
    }

    public void setActionsSupported(boolean actionsSupported) {
        this.actionsSupported = actionsSupported;
    }

    public AgentStatusUI getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(AgentStatusUI agentStatus) {
        this.agentStatus = agentStatus;
    }
}
