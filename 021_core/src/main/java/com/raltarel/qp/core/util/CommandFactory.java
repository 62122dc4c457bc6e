/*
 * Static helpers that build QPCommand instances from a command name, a CommandType and named
 * parameters, returned as Command. Agent-bound commands share the qAgentId parameter through
 * createJiqlCommand, which createDaemonCommand reuses with the DAEMON type; the media, proxy and
 * ticket commands carry only their own parameters.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.common.QPCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Builds the commands the central server and the agents send each other, with the names and
 * parameters their command handlers read.
 */
public class CommandFactory {

    /**
     * The key every agent-bound command stores the agent id under.
     */
    public static final String PRM_QAGENT_ID = "qAgentId";

    /**
     * A command for the queue agent, carrying the agent id.
     */
    public static Command createJiqlCommand(String agentId, String commandName, CommandType commandType) {
        QPCommand command = new QPCommand(commandName, commandType);
        command.setParameter(PRM_QAGENT_ID, agentId);
        return command;
    }

    /**
     * A command for the daemon of an agent, carrying the agent id.
     */
    public static Command createDaemonCommand(String agentId, String commandName) {
        return createJiqlCommand(agentId, commandName, CommandType.DAEMON);
    }

    public static Command createJiqlIsMediaSynchronizedCommand() {
        // Carries no parameters, only its name and the MEDIA type.
        return new QPCommand("JIQL_IS_MEDIA_SYNCHRONIZED", CommandType.MEDIA);
    }

    /**
     * A REST call for the agent's REST proxy: path and HTTP method, and for a call with a body its
     * content type and payload.
     */
    public static Command createRESTProxyCommand(String path, String method, MediaType mediaType, Serializable payload) {
        QPCommand command = new QPCommand("PROXY", CommandType.PROXY);
        command.setParameter("PATH", path);
        command.setParameter("METHOD", method);
        // ENCODING and PAYLOAD are set only when given, so a call without a body, such as a GET
        // with null media type and payload, carries just PATH and METHOD; the media type travels
        // as its string form, e.g. application/json.
        if (mediaType != null) {
            command.setParameter("ENCODING", mediaType.toString());
        }
        if (payload != null) {
            command.setParameter("PAYLOAD", payload);
        }
        return command;
    }

    /**
     * Renders tickets; the parameters hold the template XML under "template" and the values to
     * print.
     */
    public static Command createTicketRenderingCommand(Map<String, Serializable> parameters) {
        QPCommand command = new QPCommand("PRINT", CommandType.TICKET);
        // The caller's map is handed over as the command's parameters.
        command.setParameters(parameters);
        return command;
    }

    /**
     * Asks central whether its copy of a widget is newer than the given version.
     */
    public static Command createWidgetVersionCheckCommand(String widgetIdentifier, String widgetVersion) {
        QPCommand command = new QPCommand("CHK_WIDGET_VERSION", CommandType.MEDIA);
        command.setParameter("widgetIdentifier", widgetIdentifier);
        command.setParameter("widgetVersion", widgetVersion);
        return command;
    }

    /**
     * Asks central for the checksums of the given content files.
     */
    public static Command createContentResourceChecksumCommand(Collection<String> filePaths) {
        QPCommand command = new QPCommand("GET_CHECKSUMS", CommandType.MEDIA);
        // Copied into an ArrayList, which is Serializable where an arbitrary Collection need not
        // be, and which fixes the paths as they are at this call.
        command.setParameter("filePaths", new ArrayList<>(filePaths));
        return command;
    }
}
