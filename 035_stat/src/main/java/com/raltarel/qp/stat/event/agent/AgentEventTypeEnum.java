/*
 * Agent event types; fromValue gives CONNECT 1, DISCONNECT 2, END_OF_DAY 3 and AGENT_RETIRE 4.
 */
package com.raltarel.qp.stat.event.agent;

/**
 * Agent event type
 *
 */
public enum AgentEventTypeEnum {
    CONNECT,
    DISCONNECT,
    END_OF_DAY,
    AGENT_RETIRE;

    /**
     * With every current constant covered, the 0 default is reached only by a constant added
     * without a case; null throws NullPointerException.
     */
    public static int fromValue(AgentEventTypeEnum eventEnum) {
        switch (eventEnum) {
            case CONNECT:
                return 1;
            case DISCONNECT:
                return 2;
            case END_OF_DAY:
                return 3;
            case AGENT_RETIRE:
                return 4;
            default:
                return 0;
        }
    }
}
