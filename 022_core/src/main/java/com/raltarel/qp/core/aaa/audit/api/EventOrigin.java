/*
 * Records where an audit event came from: the remote host, the server host and the originating
 * code.
 */
package com.raltarel.qp.core.aaa.audit.api;

public class EventOrigin {
    private String remoteHost;
    private String serverHost;
    private String originatingCode;

    public EventOrigin() {}

    /**
     * Copies both hosts from the calling thread's AuditContext at construction time. Later changes
     * to the context do not affect this object, and hosts that were never set stay null, which the
     * validator rejects.
     */
    public EventOrigin(String originatingCode) {
        this.remoteHost = AuditContext.getRemoteHost();
        this.serverHost = AuditContext.getServerHost();
        this.originatingCode = originatingCode;
    }
    public EventOrigin(String remoteHost, String serverHost, String originatingCode) {
        this.remoteHost = remoteHost;
        this.serverHost = serverHost;
        this.originatingCode = originatingCode;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getOriginatingCode() {
        return originatingCode;
    }

    public void setOriginatingCode(String originatingCode) {
        this.originatingCode = originatingCode;
    }

}
