package com.raltarel.qp.core.domain.agent;

/**
 * DTO holding the jiql and daemon connection status of an agent.
 */
public class AgentConnectionsDto {
    private boolean jiqlConnected;
    private boolean daemonConnected;

    /**
     * Any non-null since value counts as connected, even an empty one; the timestamp text itself
     * is not kept.
     */
    public AgentConnectionsDto(String jiqlConnectionSince, String daemonConnectionSince) {
        if (jiqlConnectionSince != null) {
            jiqlConnected = true;
        }
        if (daemonConnectionSince != null) {
            daemonConnected = true;
        }
    }

    /**
     * @return the jiqlConnected
     */
    public boolean isJiqlConnected() {
        return jiqlConnected;
    }

    /**
     * @return the daemonConnected
     */
    public boolean isDaemonConnected() {
        return daemonConnected;
    }
}
