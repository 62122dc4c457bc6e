/*
 * Supplies the CommandHandler to use, or throws QException when none can be had.
 */
package com.raltarel.qp.api.handlers;

import com.raltarel.qp.exception.QException;

public interface CommandHandlerResolver {

    CommandHandler getCommandHandler() throws QException;
}
