/*
 * One agent row for the agent list, with its deletable state inherited from IsDeletableUI. Each
 * value is text or a flag set separately through setters.
 */
package com.raltarel.q.administration.shared.domain.agent;

import com.raltarel.qp.common.shared.domain.IsDeletableUI;

/**
 * One row of the agent list.
 */
public class AgentListUI extends IsDeletableUI {

    private String id;
    private String name;
    private String host;
    private String version;
    private String profileName;
    /**
     * Free text here, unlike the AgentStatusUI object on AgentDetailsUI. It is independent of
     * connected, so a row may pair any status string with either value.
     */
    private String status;
    private boolean connected;
    /**
     * Copied into every row, so each row carries it without loading AgentDetailsUI; nothing here
     * ties it to connected.
     */
    private boolean actionsSupported;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isActionsSupported() {
        return actionsSupported;
    }

    public void setActionsSupported(boolean actionsSupported) {
        this.actionsSupported = actionsSupported;
    }
}
