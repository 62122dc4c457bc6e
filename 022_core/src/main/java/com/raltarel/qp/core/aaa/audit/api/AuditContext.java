/*
 * Keeps the server and remote host for the current thread in a per-thread map, so audit code can
 * read them without passing them along. The setters and getters create the map on first use in
 * each thread. After clean removes it, isCleaned reports true until another setter or getter call
 * recreates it.
 */
package com.raltarel.qp.core.aaa.audit.api;

import java.util.HashMap;
import java.util.Map;

public class AuditContext {

    private static ThreadLocal<Map<String, String>> auditParams = new ThreadLocal<Map<String, String>>();

    static {
        // This seeds the map only for the thread that loads the class; other threads depend on
        // init.
        auditParams.set(new HashMap<String, String>());
    }

    private static void init() {
        if (auditParams.get() == null) {
            auditParams.set(new HashMap<String, String>());
        }
    }

    public static void setServerHost(String serverHost) {
        init();
        auditParams.get().put(AuditConstants.SERVER_HOST_PARAMETER, serverHost);
    }

    public static String getServerHost() {
        init();
        return auditParams.get().get(AuditConstants.SERVER_HOST_PARAMETER);
    }

    public static void setRemoteHost(String remoteHost) {
        init();
        auditParams.get().put(AuditConstants.REMOTE_HOST_PARAMETER, remoteHost);
    }

    public static String getRemoteHost() {
        init();
        return auditParams.get().get(AuditConstants.REMOTE_HOST_PARAMETER);
    }

    public static void clean() {
        auditParams.remove();
    }

    public static boolean isCleaned() {
        return auditParams.get() == null;
    }
}
