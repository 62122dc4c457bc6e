/*
 * Holds the key of the client dimension row, fetching or creating it through the DAO on first use
 * and reusing the cached key afterwards.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.db.dim.dao.DimClientDAO;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimClientRepository {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private DimClientDAO dimClientDao;

	private ReentrantLock lock = new ReentrantLock();
	private Long cachedClientId;

	@Autowired
	public void setDimClientDao(DimClientDAO dimClientDao) {
		this.dimClientDao = dimClientDao;
	}

	/**
	 * Runs after injection so the client row is fetched or created at startup rather than on the
	 * first request.
	 */
	@PostConstruct
	public void ensureEntryInDimClient() {
		getClientId();
	}

	public Long getClientId() {
		if (cachedClientId != null) {
			return cachedClientId;
		}
		return getAndCacheClientId();
	}

	/**
	 * The null check is repeated under the lock so callers that all saw an empty cache reach the
	 * DAO only once; the rest reuse the stored key.
	 */
	private Long getAndCacheClientId() {
		try {
			lock.lock();
			if (cachedClientId == null) {
				cachedClientId = dimClientDao.getOrCreateClientKey();
			}
			return cachedClientId;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * After clearing, the next getClientId goes back to the DAO.
	 */
	public void clearCache() {
		try {
			lock.lock();
			cachedClientId = null;
		} finally {
			lock.unlock();
		}

	}
}
