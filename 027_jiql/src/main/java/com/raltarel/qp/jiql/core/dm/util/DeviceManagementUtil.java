/*
 * Decides whether a failed handler call stops processing. Error codes 3125 and 3666 are logged at
 * debug level and swallowed. Any other QException is logged as a warning, with its stack trace
 * only when debug logging is on, and then rethrown.
 */
package com.raltarel.qp.jiql.core.dm.util;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;

public class DeviceManagementUtil {
	public static final void logAndSupressHandledExceptions(Logger logger,
			QException qe, Object subject) throws QException {
		// A Command subject is labelled "command"; anything else, null included, is labelled
		// "event".
		String handlerName = subject instanceof Command ? "command" : "event";

		switch (qe.getErrorCode()) {
		case 3125: {
			logger.debug(
					"Did not handle {} [{}] due to lost connection with device",
					handlerName, subject);
			break;
		}
		case 3666: {
			logger.debug("Did not handle {} [{}] due to RESET", handlerName,
					subject);
			break;
		}
		default: {
			String message = String.format("Could not handle %s [%s] : %s",
					handlerName, subject, qe.getMessage());
			if (logger.isDebugEnabled()) {
				logger.warn(message, QException.getQPStackTrace(qe));
			} else {
				logger.warn(message);
			}
			throw qe;
		}
		}
	}
}
