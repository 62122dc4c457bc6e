/*
 * Holds an on/off flag and, once activate() has set it, calls the stat manager's sendStatMessages
 * on every container timer tick; before activation and after destruction the ticks do nothing.
 */
package com.raltarel.qp.core.stat;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statistics send manager periodically triggers the sending of statistics messages once it has been activated.<br>
 */
@Singleton
public class StatDataSendManagerBean implements StatDataSend {

	@EJB
	private StatManager statManager;

	private static final Logger log = LoggerFactory.getLogger(StatDataSendManagerBean.class);

	private boolean active = false;

	/**
	 * Fires every minute of every hour; non-persistent, so missed ticks are not kept across server
	 * restarts.
	 */
	@Schedule(minute = "*", hour = "*", persistent = false)
	private void checkForStatData() {
		if (active) {
			if (log.isDebugEnabled()) {
				log.debug("STAT (CENTRAL) send operation started");
			}
			try {
				statManager.sendStatMessages();
			} catch (Exception e) {
				log.error("STAT (CENTRAL) send operation failed");
			}
		}
	}

	@Override
	public void activate() {
		active = true;
	}

	@PreDestroy
	public void deactivate() {
		active = false;
	}

}
