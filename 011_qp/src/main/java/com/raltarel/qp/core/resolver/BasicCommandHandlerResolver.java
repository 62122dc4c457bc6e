/*
 * Holds one CommandHandler and returns it on every lookup, with no lookup or construction of its
 * own. setCommandHandler replaces the handler for later lookups.
 */
package com.raltarel.qp.core.resolver;

import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.CommandHandlerResolver;

public class BasicCommandHandlerResolver implements CommandHandlerResolver {

    private CommandHandler ch;
    
    public BasicCommandHandlerResolver(CommandHandler commandHandler) {
        this.ch = commandHandler;
    }
    
    @Override
    public CommandHandler getCommandHandler() {
        return ch;
    }
    
    public void setCommandHandler(CommandHandler commandHandler) {
        this.ch = commandHandler;
    }
}
