/*
 * Runs a non-persistent EJB timer that, only after activate() has been called, asks the media
 * manager every 30 seconds to scan the media repository for resources without checksums. The bean
 * starts with the application after WebSocketServerSingleton and stays idle until activated. Scan
 * errors are caught so a failed run never stops the timer, and they are logged only at debug
 * level.
 */
package com.raltarel.qp.core.media;

import com.raltarel.qp.exception.QException;

import javax.annotation.PreDestroy;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Local(MediaDistributor.class)
@Startup
@Singleton
@DependsOn("WebSocketServerSingleton")
public class MediaDistributorSingleton implements MediaDistributor {

	private final Logger log = LoggerFactory.getLogger(MediaDistributorSingleton.class);

	@EJB
	private MediaManager mediaManager;

	private boolean active = false;

	static final String[] blacklistAutoDistribution = { "qagent", "ticketpreview"
													   , "verticalmessaging"
														, "surfaceeditor"
														, "fonts", "agentProfiles"
													   };

	static final String[] blacklistChecksumCalculation = { "qagent", "ticketpreview" };

	/**
	 * Fires at second 0 and 30 of every minute; non-persistent means missed ticks are not replayed
	 * after a restart.
	 */
	@Schedule(persistent = false, second = "*/30", minute = "*", hour = "*")
	@Override
	public void scan() {
		if(active) {
			try {
				mediaManager.scanMediaRepoForResourcesWithoutChecksum();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("An error occurred scanning for new media files: " + e.getMessage(), QException.getQPStackTrace(e));
				}
			}
		}
	}

	/**
	 * Clears the flag before the container destroys the bean, so any tick that still fires skips
	 * the scan.
	 */
	@PreDestroy
	public void deactivate() {
		active = false;
	}

	@Override
	public void activate() {
		active = true;
	}
}
