/*
 * Adds to AgentDetailsUI a jiql version string, a connection flag and a connection-state-since
 * string, with plain accessors.
 */
package com.raltarel.q.administration.shared.domain.agent;

public class JiqlDetailsUI extends AgentDetailsUI {

    /**
     * Free-form text; nothing here parses it.
     */
    private String jiqlVersion;

    private boolean jiqlConnected;

    /**
     * Held as a string; this class does no date parsing or formatting.
     */
    private String jiqlConnectionStateSince;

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
