/*
 * Local interface that types the global variable command handler for injection.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.handlers.CommandHandler;

import javax.ejb.Local;

@Local
public interface VariableCentralCommandManager extends CommandHandler {
}
