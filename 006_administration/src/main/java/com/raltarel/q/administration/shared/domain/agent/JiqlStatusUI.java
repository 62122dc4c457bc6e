/*
 * An AgentStatusUI with a jiql connection flag; it has only the implicit no-argument constructor.
 */
package com.raltarel.q.administration.shared.domain.agent;

public class JiqlStatusUI extends AgentStatusUI {

    private boolean jiqlConnected;

    public boolean isJiqlConnected() {
        return jiqlConnected;
    }

    public void setJiqlConnected(boolean jiqlConnected) {
        this.jiqlConnected = jiqlConnected;
    }
}
