/*
 * Reports whether the agent.id system property equals "central"; unset gives false.
 */
package com.raltarel.qp.api.agent;

public class AgentUtil {

    public boolean isCentralAgent() {
        return System.getProperty("agent.id") != null && System.getProperty("agent.id").equals("central");
    }
}
