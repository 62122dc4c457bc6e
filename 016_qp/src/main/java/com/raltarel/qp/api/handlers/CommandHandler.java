/*
 * Handles one Command on behalf of a caller and returns its Result, or fails with QException.
 */
package com.raltarel.qp.api.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.exception.QException;

public interface CommandHandler {

    Result handleCommand(Command command, Object caller) throws QException;
}
