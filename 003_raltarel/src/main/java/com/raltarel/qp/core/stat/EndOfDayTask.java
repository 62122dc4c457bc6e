/*
 * A TimerTask that, on each firing, asks the central agent event manager to send the end-of-day
 * event and logs any failure instead of throwing it.
 */
package com.raltarel.qp.core.stat;

import com.raltarel.qp.exception.QException;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EndOfDayTask is a task that can activate end of day processes for RaltaRel Platform modules like STAT.
 */
public class EndOfDayTask extends TimerTask {

	private static final Logger log = LoggerFactory.getLogger(EndOfDayTask.class);

	private CentralAgentEventManagerBean statEventManagerBean;
	
    public EndOfDayTask(CentralAgentEventManagerBean statEventManagerBean) {
    	this.statEventManagerBean = statEventManagerBean;
    }
    
	@Override
    public void run() {
		// Exceptions are caught because one escaping run() would stop the Timer thread and cancel
		// every task on it; with this catch the next daily run still happens.
		try {
			if (statEventManagerBean == null) {
				log.error("Unable to send end of day event. CentralAgentEventManagerBean not available");
				return;
			}
			log.debug("Sending end of day event");
			statEventManagerBean.sendEndOfDayEvent();
		} catch (QException e) {
			log.error("Error sending end of day event to stat: {}" , e.getMessage());
		} catch (RuntimeException e) {
			log.error("Unexpected error sending end of day event to stat", e);
		}
    }
}
