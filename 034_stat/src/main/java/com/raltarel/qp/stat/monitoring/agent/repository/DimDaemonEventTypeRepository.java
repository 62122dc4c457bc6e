/*
 * Maps daemon event type names to their stored dimension entries, keeping each found or created
 * entry in an in-memory cache keyed by name. getOrCreateEventType looks in the cache, then the
 * database, and inserts only when both miss. The insert path is synchronized on this instance and
 * repeats the lookup, so concurrent callers with the same new name cause one insert and share the
 * result.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimDaemonEventTypeDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonEventType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDaemonEventTypeRepository {
	
	private final Logger log = LoggerFactory.getLogger(getClass());

	private final EntityCache<String, DimDaemonEventType> cache = new EntityCache<>();
	
	private DimDaemonEventTypeDAO daemonEventTypeDao;

	@Autowired
	public DimDaemonEventTypeRepository(DimDaemonEventTypeDAO daemonEventTypeDao) {
		this.daemonEventTypeDao = daemonEventTypeDao;
	}
	
	public DimDaemonEventType getOrCreateEventType(DimDaemonEventType daemonEventType) {
		DimDaemonEventType retEventType = getEventType(daemonEventType.getName());
		if (retEventType == null) {
			retEventType = persist(daemonEventType);
		} else {
			log.debug("Using cached value for daemon event type: {}", daemonEventType.getName());
		}
		return retEventType;
	}

	/**
	 * The second lookup inside the synchronized method catches an entry another thread inserted
	 * between the caller's first miss and its taking the lock.
	 */
	private synchronized DimDaemonEventType persist(DimDaemonEventType daemonEventType) {
		String daemonEventTypeName = daemonEventType.getName();
		DimDaemonEventType persisted = getEventType(daemonEventTypeName);
		if(persisted == null) {
			persisted = daemonEventTypeDao.insert(daemonEventType);
			cache.store(daemonEventTypeName, persisted);
			log.debug("Created and cached entry for daemon event type: {}", daemonEventType);
		}
		return persisted;
	}

	public DimDaemonEventType getEventType(String eventType) {
		DimDaemonEventType retEventType = cache.get(eventType);
		if(retEventType == null) {
			log.debug("No cached daemon event type found for [{}], checking DB", eventType);
			retEventType = daemonEventTypeDao.getSingleResult(eventType);
			// Only hits are cached, so a name that does not exist yet is looked up in the database
			// again on every call until it is created.
			if(retEventType == null) {
				log.debug("No daemon event type found for: {}", eventType);
			} else {
				cache.store(retEventType.getName(), retEventType);
			}
		} else{
			log.debug("Found daemon event type [{}] in cache.", eventType);
		}
		return retEventType;
	}
	
	/**
	 * Clearing the cache makes the next lookup of each name go back to the database.
	 */
	public void evictCache() {
		cache.clear();
	}

}
