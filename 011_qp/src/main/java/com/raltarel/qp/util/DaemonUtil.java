/*
 * Builds daemon channel ids by adding "_daemon" to an agent id, and parses them back.
 */
package com.raltarel.qp.util;

/**
 * Utilities class that provide operations on Daemon channels.
 */
public class DaemonUtil {
    
    public static boolean isDaemon(String channelName) {
        // For example, "a1_daemon" gives true, and null gives false.
        return channelName != null && channelName.endsWith("_daemon");
    }

    public static String getDaemonChannelId(final String agentId) {
        if (agentId == null) {
            return null;
        }
        return agentId + "_" + "daemon";
    }

    public static String getAgentIdFromDaemonId(final String daemonId) {
        // "a1_daemon" gives "a1". Without the suffix, lastIndexOf returns -1 and substring throws.
        return daemonId.substring(0, daemonId.lastIndexOf("_daemon"));
    }
}
