/*
 * Combines the daemon fields inherited from DaemonDTO with its own queue-agent connection flag and
 * change time. These are declared again here because a Java class has only one superclass and
 * JiqlDTO holds the same fields.
 */
package com.raltarel.qp.core.config.api.dto;

/**
 * An agent with both its daemon and its queue agent.
 */
public class QAgentDTO extends DaemonDTO {

    private boolean jiqlConnected;

    private String jiqlConnectionChangedSince;

    private static final long serialVersionUID = 1L;

    public boolean isJiqlConnected() {
        return jiqlConnected;
    }

    public void setJiqlConnected(boolean jiqlConnected) {
        this.jiqlConnected = jiqlConnected;
    }

    public String getJiqlConnectionChangedSince() {
        return jiqlConnectionChangedSince;
    }

    public void setJiqlConnectionChangedSince(String jiqlConnectionChangedSince) {
        this.jiqlConnectionChangedSince = jiqlConnectionChangedSince;
    }
}
