/*
 * Carries an agent's host id, display name and connection status for GWT RPC transfer.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A queue agent offered for a branch, with its connection state.
 */
public class QAgentUI implements IsSerializable {

    private String hostId;
    private String name;
    /**
     * Starts null until set, which is a separate state from UNKNOWN.
     */
    private Status status;

    /**
     * The enum implements IsSerializable so GWT RPC can send its values inside this object.
     */
    public enum Status implements IsSerializable {
        CONNECTED, DISCONNECTED, UNKNOWN;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
