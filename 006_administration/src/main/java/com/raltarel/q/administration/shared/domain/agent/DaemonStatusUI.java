/*
 * An AgentStatusUI with an added daemon connection flag.
 */
package com.raltarel.q.administration.shared.domain.agent;

public class DaemonStatusUI extends AgentStatusUI {

    private boolean daemonConnected;

    public DaemonStatusUI() {
    }

    /**
     * Copies only the two states; profiles are left null and daemonConnected false.
     */
    public DaemonStatusUI(AgentStatusUI agentStatusUI) {
        super(agentStatusUI.getAgentState(), agentStatusUI.getProfileState());
    }

    public boolean isDaemonConnected() {
        return daemonConnected;
    }

    public void setDaemonConnected(boolean daemonConnected) {
        this.daemonConnected = daemonConnected;
    }
}
