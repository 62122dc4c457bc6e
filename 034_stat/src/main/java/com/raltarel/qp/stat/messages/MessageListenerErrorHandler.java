/*
 * A base Spring ErrorHandler for message listeners that logs each throwable it receives under the
 * name of the concrete subclass. At debug level it logs the full throwable, and otherwise it logs
 * an error with the QP stack trace.
 */
package com.raltarel.qp.stat.messages;

import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ErrorHandler;

public abstract class MessageListenerErrorHandler implements ErrorHandler {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handleError(Throwable t) {
        if (log.isDebugEnabled()) {
            log.debug("Encountered an exception in message listener {}", this.getClass().getSimpleName(), t);
        } else {
            log.error("Encountered an exception in message listener {}", this.getClass().getSimpleName(),
                    QException.getQPStackTrace(t));
        }
    }
}
