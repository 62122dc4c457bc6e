/*
 * Stores the remote host of a command in AuditContext through bind, and clears it again through
 * cleanUp. The host comes from the command's parameters in order of preference: the proxied remote
 * host, then the source agent address with its leading slash and port removed, then the agent id.
 */
package com.raltarel.qp.core.aaa.audit;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.thread.ThreadContextBinder;
import com.raltarel.qp.core.aaa.audit.api.AuditContext;

import org.apache.commons.lang.StringUtils;

public class AuditThreadContextBinder implements ThreadContextBinder {

    private static final String PORT_SEPARATOR_CHAR = ":";
    private Command command;

    public AuditThreadContextBinder(Command command) {
        this.command = command;
    }

    public void bind() {
        String remote = getProxiedRemoteHost();
        // Only a null value moves on to the next source.
        if (remote == null) {
            remote = getAgentSourceAddress();
        }
        if (remote == null) {
            remote = getAgentIdentifier();
        }
        AuditContext.setRemoteHost(remote);
    }

    public void cleanUp() {
        AuditContext.clean();
    }

    private String getProxiedRemoteHost() {
        return (String) command.getParameter("proxiedRemoteHost");
    }

    private String getAgentSourceAddress() {
        String sourceAddress = (String) command.getParameter("sourceAgentAddress");
        return stripUnwantedAddressInformation(sourceAddress);
    }

    private String getAgentIdentifier() {
        return (String) command.getParameter("qAgentId");
    }

    // Drops a leading "/" and any ":port" suffix
    private String stripUnwantedAddressInformation(String address) {
        String retString = StringUtils.removeStart(address, "/");
        if (retString != null && retString.contains(":")) {
            retString = StringUtils.substringBeforeLast(retString, ":");
        }
        return retString;
    }
}
