/*
 * An AgentStatusUI with daemon and jiql connection flags added.
 */
package com.raltarel.q.administration.shared.domain.agent;

public class FullAgentStatusUI extends AgentStatusUI {

    private boolean daemonConnected;

    /**
     * Defaults to false; no constructor sets it.
     */
    private boolean jiqlConnected;

    public FullAgentStatusUI() {
    }

    /**
     * Copies just the agent and profile states; profiles stay null and both flags start false.
     */
    public FullAgentStatusUI(AgentStatusUI agentStatusUI) {
        super(agentStatusUI.getAgentState(), agentStatusUI.getProfileState());
    }

    public boolean isDaemonConnected() {
        return daemonConnected;
    }

    public void setDaemonConnected(boolean daemonConnected) {
        this.daemonConnected = daemonConnected;
    }

    public boolean isJiqlConnected() {
        return jiqlConnected;
    }

    public void setJiqlConnected(boolean jiqlConnected) {
        this.jiqlConnected = jiqlConnected;
    }
}
