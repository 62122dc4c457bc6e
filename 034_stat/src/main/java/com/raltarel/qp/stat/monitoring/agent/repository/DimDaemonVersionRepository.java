/*
 * Resolves daemon version strings to their stored dimension entries, caching each entry by version
 * string. getOrCreateVersion tries the cache, then the database, and falls back to inserting.
 * Insertion is synchronized on this instance and checks once more, so two callers reporting the
 * same unseen version at the same time end up with a single row and the same returned entry.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimDaemonVersionDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonVersion;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDaemonVersionRepository {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final EntityCache<String, DimDaemonVersion> cache = new EntityCache<>();

	private DimDaemonVersionDAO daemonVersionDao;

	@Autowired
	public DimDaemonVersionRepository(DimDaemonVersionDAO daemonVersionDao) {
		this.daemonVersionDao = daemonVersionDao;
	}

	public DimDaemonVersion getOrCreateVersion(DimDaemonVersion daemonVersion) {
		DimDaemonVersion retVersion = getDaemonVersion(daemonVersion.getVersion());
		if (retVersion == null) {
			retVersion = persist(daemonVersion);
		} else {
			log.debug("Using cached value for daemon version: {}", daemonVersion.getVersion());
		}
		return retVersion;
	}

	/**
	 * Rechecks under the lock because another thread may have inserted this version after the
	 * caller's lookup missed; the new entry is cached under the requested version string.
	 */
	private synchronized DimDaemonVersion persist(DimDaemonVersion daemonVersion) {
		String version = daemonVersion.getVersion();
		DimDaemonVersion persisted = getDaemonVersion(version);
		if (persisted == null) {
			persisted = daemonVersionDao.insert(daemonVersion);
			cache.store(version, persisted);
			log.debug("Created and cached entry for daemon version: {}", daemonVersion);
		}
		return persisted;
	}

	public DimDaemonVersion getDaemonVersion(String version) {
		DimDaemonVersion retVersion = cache.get(version);
		if (retVersion == null) {
			log.debug("No cached daemon version found for [{}], checking DB", version);
			retVersion = daemonVersionDao.getSingleResult(version);
			// Nothing is cached on a miss, so an unknown version costs a database query on each
			// call until persist inserts it.
			if (retVersion == null) {
				log.debug("No daemon version found for: {}", version);
			} else {
				cache.store(retVersion.getVersion(), retVersion);
			}
		} else {
			log.debug("Found daemon version [{}] in cache.", version);
		}
		return retVersion;
	}

	/**
	 * Dropping all cached versions forces later lookups to read from the database again.
	 */
	public void evictCache() {
		cache.clear();
	}
}
