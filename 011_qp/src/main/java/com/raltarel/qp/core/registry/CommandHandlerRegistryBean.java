/*
 * Maps command type names to handler resolvers and dispatches each command to the resolver
 * registered for its type. notifyHandler takes the name of the command's type enum, finds the
 * resolver, asks it for its handler, runs the handler, and passes the result through ResultUtil's
 * outgoing processing before returning it. For each name, the first resolver registered is kept,
 * and later attempts are logged and dropped.
 */
package com.raltarel.qp.core.registry;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.handlers.CommandHandlerResolver;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.util.ResultUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandlerRegistryBean {

    private static final Logger log = LoggerFactory.getLogger(CommandHandlerRegistryBean.class);
    private Map<String, CommandHandlerResolver> map = new ConcurrentHashMap<String, CommandHandlerResolver>();

    public CommandHandlerRegistryBean() {
    }

    public QPResult notifyHandler(Command cmd) throws QException {
        String command = cmd.getCommandType().name();
        if (!map.containsKey(command)) {
            // An unregistered type fails here with code E3120 and the type name as the message
            // argument, instead of failing later on a null lookup.
            throw new QException(QExceptionCode.E3120, new String[] {command});
        }
        // The second argument to handleCommand is always null here. The reply is cast to QPResult,
        // so a handler that returns another type fails with ClassCastException.
        QPResult result = (QPResult) map.get(command).getCommandHandler().handleCommand(cmd, null);
        result = (QPResult) ResultUtil.processOutgoingResult(result);
        return result;
    }

    public void registerCommandHandler(String command, CommandHandlerResolver resolver) {
        if (map.containsKey(command)) {
            log.warn("Could not register CommandHandler " + resolver + " for commandType " + command + ". Already registered.");
            return;
        }
        map.put(command, resolver);
        if (log.isDebugEnabled()) {
            log.debug("Registered CommandHandlerResolver for command " + command);
        }
    }

    public void clear() {
        map.clear();
    }

}
