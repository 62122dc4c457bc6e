/*
 * Agent channel kinds; fromValue maps JIQL to 1 and DAEMON to 2.
 */
package com.raltarel.qp.stat.event.agent;

/**
 * Agent channel
 *
 */
public enum AgentChannelEnum {
    JIQL,
    DAEMON;

    /**
     * A null argument throws NullPointerException at the switch.
     */
    public static int fromValue(AgentChannelEnum eventEnum) {
        switch (eventEnum) {
            case JIQL:
                return 1;
            case DAEMON:
                return 2;
            default:
                return 0;
        }
    }
}
