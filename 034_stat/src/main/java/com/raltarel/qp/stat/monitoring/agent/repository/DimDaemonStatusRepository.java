/*
 * Resolves daemon status strings to their dimension entries, caching each found or inserted entry
 * by its status string. Lookups go to the cache first, then to the database; when both miss, a
 * synchronized persist repeats the lookup before inserting, so parallel callers reporting the same
 * new status create only one row.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimDaemonStatusDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonStatus;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDaemonStatusRepository {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final EntityCache<String, DimDaemonStatus> cache = new EntityCache<>();

	private DimDaemonStatusDAO daemonStatusDao;

	@Autowired
	public DimDaemonStatusRepository(DimDaemonStatusDAO statusDao) {
		this.daemonStatusDao = statusDao;
	}

	public DimDaemonStatus getOrCreateStatus(DimDaemonStatus daemonStatus) {
		DimDaemonStatus retStatus = getStatus(daemonStatus.getStatus());
		if (retStatus == null) {
			retStatus = persist(daemonStatus);
		} else {
			log.debug("Using cached value for daemon status: {}", daemonStatus.getStatus());
		}
		return retStatus;
	}

	/**
	 * Synchronized so that the check and the insert act as one step for this instance; without the
	 * repeated getStatus, two threads could both insert the same status.
	 */
	private synchronized DimDaemonStatus persist(DimDaemonStatus daemonStatus) {
		String status = daemonStatus.getStatus();
		DimDaemonStatus persisted = getStatus(status);
		if (persisted == null) {
			persisted = daemonStatusDao.insert(daemonStatus);
			cache.store(status, persisted);
			log.debug("Created and cached entry for daemon status: {}", daemonStatus);
		}
		return persisted;
	}

	public DimDaemonStatus getStatus(String status) {
		DimDaemonStatus retStatus = cache.get(status);
		if (retStatus == null) {
			log.debug("No cached daemon status found for [{}], checking DB", status);
			retStatus = daemonStatusDao.getSingleResult(status);
			// A miss is not cached, so each call for an unknown status queries the database again.
			if (retStatus == null) {
				log.debug("No daemon status found for: {}", status);
			} else {
				cache.store(retStatus.getStatus(), retStatus);
			}
		} else {
			log.debug("Found daemon status [{}] in cache.", status);
		}
		return retStatus;
	}

	/**
	 * After clearing, every status is reloaded from the database on its next use.
	 */
	public void evictCache() {
		cache.clear();
	}
}
