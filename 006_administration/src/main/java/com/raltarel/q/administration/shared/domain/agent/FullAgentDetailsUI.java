/*
 * Adds to AgentDetailsUI both the daemon fields and the jiql fields that DaemonDetailsUI and
 * JiqlDetailsUI hold separately, each with plain accessors and no checks.
 */
package com.raltarel.q.administration.shared.domain.agent;

public class FullAgentDetailsUI extends AgentDetailsUI {

    /**
     * Booleans default to false, strings to null, until set.
     */
    private boolean daemonConnected;

    /**
     * Stored as a plain string with no date handling.
     */
    private String daemonConnectionStateSince;

    /**
     * A free-form version string, not parsed or compared here.
     */
    private String jiqlVersion;

    private boolean jiqlConnected;

    /**
     * Like the daemon value, held as an unparsed string.
     */
    private String jiqlConnectionStateSince;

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

    public String getJiqlVersion() {
        return jiqlVersion;
    }

    public void setJiqlVersion(String jiqlVersion) {
        this.jiqlVersion = jiqlVersion;
    }

    public boolean isJiqlConnected() {
        return jiqlConnected;
    }

    public void setJiqlConnected(boolean jiqlConnected) {
        this.jiqlConnected = jiqlConnected;
    }

    public String getJiqlConnectionStateSince() {
        return jiqlConnectionStateSince;
    }

    public void setJiqlConnectionStateSince(String jiqlConnectionStateSince) {
        this.jiqlConnectionStateSince = jiqlConnectionStateSince;
    }
}
