/*
 * Runnable that sends one event to Central through the connection manager and limits the warnings
 * logged for repeated send failures across all tasks.
 */
package com.raltarel.qp.jiql.core.events.listener;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that sends an event to Central through the connection manager.
 * 
 */
public class SendEventToCentralTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger( SendEventToCentralTask.class.getName() );
    // only the first of consecutive send failures is logged
    private static boolean logFailure = true;
    private final Event evt; 
    private final ConnectionManager cm;

    public SendEventToCentralTask( ConnectionManager cm, Event evt ) {
        this.cm = cm;
        this.evt = evt;
    }

    @Override
    public void run() {
	if( this.log.isDebugEnabled() ) {
	    log.debug( "Public event [{}]", this.evt.toString() );
	}
	try {
		cm.sendEvent( this.evt );	
		// The failure flag is static, so every task and thread shares it; a successful send
		// re-arms the warning for the next failure.
		logFailure = true;
	} catch (QException e) {
		if (log.isWarnEnabled() && logFailure) {
			log.warn("Failed to send event to central according to configured upload schedule: [{}] ", e.getMessage());
			logFailure = false;
		}
	} catch (Throwable t) {
	    log.warn( "Failed to send event  [" + this.evt.toString() + "] to central. : " + t.getMessage(), t);
	}
    }
}
