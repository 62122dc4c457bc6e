/*
 * Adds to AgentDetailsUI a daemon connection flag and a daemonConnectionStateSince string, both
 * with plain accessors.
 */
package com.raltarel.q.administration.shared.domain.agent;

public class DaemonDetailsUI extends AgentDetailsUI {

    private boolean daemonConnected;

    /**
     * Kept as a string, so no date parsing or formatting happens here.
     */
    private String daemonConnectionStateSince;

    public boolean isDaemonConnected() {
        return daemonConnected;
    }

    public void setDaemonConnected(boolean daemonConnected) {
        this.daemonConnected = daemonConnected;
    }

    public String getDaemonConnectionStateSince() {
        return daemonConnectionStateSince;
    }

    public void setDaemonConnectionStateSince(String daemonConnectionStateSince) {
        this.daemonConnectionStateSince = daemonConnectionStateSince;
    }
}
