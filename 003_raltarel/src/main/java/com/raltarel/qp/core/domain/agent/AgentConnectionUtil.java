/*
 * Tells whether an incoming connection status differs from what an agent record holds for its
 * daemon or jiql link. The record keeps a connect value and a disconnect value, and the consistent
 * state has exactly one of them set. Both methods apply the same rule, each to its own pair of
 * fields.
 */
package com.raltarel.qp.core.domain.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConnectionUtil {
    private static final Logger log = LoggerFactory.getLogger(AgentConnectionUtil.class);

    public static boolean isDaemonConnectionChanged(QueueAgentJpa agent, boolean statusChangedToConnected) {

        log.debug("daemonConnect {}, daemonDisconnect {}, statusChangedToConnected {}", agent.getDaemonConnect(), agent.getDaemonDisconnect(), statusChangedToConnected);
        // Worked cases: connected arriving while a disconnect is recorded gives true, and
        // disconnected arriving while a connect is recorded gives true. Both fields null, or both
        // set, gives true whatever the status. Connect set, disconnect null and status connected
        // gives false.
        boolean daemonConnectionChanged = statusChangedToConnected && agent.getDaemonDisconnect() != null;
        daemonConnectionChanged |= !statusChangedToConnected && agent.getDaemonConnect() != null;
        daemonConnectionChanged |= agent.getDaemonConnect() == null && agent.getDaemonDisconnect() == null;
        daemonConnectionChanged |= agent.getDaemonConnect() != null && agent.getDaemonDisconnect() != null;
        return daemonConnectionChanged;
    }

    /**
     * Same rule as for the daemon, applied to jiqlConnect and jiqlDisconnect.
     */
    public static boolean isJiqlConnectionChanged(QueueAgentJpa agent, boolean statusChangedToConnected) {
        log.debug("jiqlConnect {}, jiqlDisconnect {}, statusChangedToConnected {}", agent.getJiqlConnect(), agent.getJiqlDisconnect(), statusChangedToConnected);
        boolean jiqlConnectionChanged = statusChangedToConnected && agent.getJiqlDisconnect() != null;
        jiqlConnectionChanged |= !statusChangedToConnected && agent.getJiqlConnect() != null;
        jiqlConnectionChanged |= agent.getJiqlConnect() == null && agent.getJiqlDisconnect() == null;
        jiqlConnectionChanged |= agent.getJiqlConnect() != null && agent.getJiqlDisconnect() != null;
        return jiqlConnectionChanged;
    }
}
