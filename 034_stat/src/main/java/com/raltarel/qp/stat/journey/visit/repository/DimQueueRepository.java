/*
 * Keeps queue dimension rows current for a branch and queue origin id, returning the stored row or
 * inserting a new one. getOrCreateQueue validates, looks in a static two-level cache keyed by
 * branch origin id then queue origin id, and falls back to the DAO, caching what it finds. With no
 * row it inserts the input with a start date of now, then has the DAO set the row's rptName before
 * caching it. If name, queue type key or waiting time sl differ, the old row gets an end date and
 * leaves the cache before the new row is inserted.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimQueueDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimQueue;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimQueueRepository extends DimRepositoryBase {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Static, so all instances share it; keys are branch origin id, then queue origin id.
	 */
	private static final TwoLevelEntityCache<Integer, DimQueue> cache = new TwoLevelEntityCache<Integer, DimQueue>();

	private DimQueueDAO dimQueueDAO;
	@Autowired
	public void setDimQueueDAO(DimQueueDAO dimQueueDAO) {
		this.dimQueueDAO = dimQueueDAO;
	}


	/**
	 * Validation runs before the lookup, which reads both ids from the input.
	 */
	public DimQueue getOrCreateQueue(DimQueue dimQueue) {
		validateMandatoryFields(dimQueue);
		DimQueue persistedQueue = getQueue(dimQueue.getOriginId(), dimQueue.getBranchOriginId());
		if (persistedQueue == null) {
			return createNewQueueAndCloseOld(dimQueue);
		}
		if (hasQueueChanged(persistedQueue, dimQueue)) {
			return createNewQueueAndCloseOld(persistedQueue, dimQueue);
		}
		return persistedQueue;
	}

	/**
	 * Any one of the three fields differing is enough, e.g. the same name with a new waiting time
	 * sl still closes the old row.
	 */
	protected boolean hasQueueChanged(DimQueue savedQueue, DimQueue newQueue) {
		return valueHasChanged(savedQueue.getName(), newQueue.getName()) ||
				valueHasChanged(savedQueue.getQueueTypeKey(), newQueue.getQueueTypeKey()) ||
				valueHasChanged(savedQueue.getWaitingTimeSl(), newQueue.getWaitingTimeSl());
	}

	/**
	 * The old row is ended before the new one is inserted, so its end time is taken first.
	 */
	private DimQueue createNewQueueAndCloseOld(DimQueue entryPointToClose, DimQueue entryPointToUpdateWith) {
		closeQueue(entryPointToClose);
		return createNewQueueAndCloseOld(entryPointToUpdateWith);
	}

	private void closeQueue(DimQueue entryPointToClose) {
		cache.remove(entryPointToClose.getBranchOriginId(), entryPointToClose.getOriginId());
		dimQueueDAO.updateEndDate(entryPointToClose, getCurrentTime());
	}

	/**
	 * Despite the name, this overload closes nothing; it sets the start date on the caller's
	 * object and inserts it.
	 */
	private DimQueue createNewQueueAndCloseOld(DimQueue queueToCreate) {
		queueToCreate.setStartDate(getCurrentTime());
		DimQueue persistedQueue = dimQueueDAO.insert(queueToCreate);

		// set the rptName
		dimQueueDAO.updateRptName(persistedQueue);

		cache.store(queueToCreate.getBranchOriginId(), queueToCreate.getOriginId(), persistedQueue);
		return persistedQueue;
	}

    /**
     * Cache first; on a miss, the DAO.
     */
    private DimQueue getQueue(Integer queueOriginId, Long branchOriginId) {
		DimQueue dimQueue = cache.get(branchOriginId,queueOriginId);
		if (dimQueue != null) {
			log.debug("found cached queue for queue {}", queueOriginId);
			return dimQueue;
		}
		return loadQueue(queueOriginId, branchOriginId);
	}

	/**
	 * The row is cached under its own branch id but the requested queue origin id; a missing row
	 * is not cached.
	 */
	private DimQueue loadQueue(Integer queueOriginId, Long branchOriginId) {
		log.debug("No cached queue found for queue {}, checking DB", queueOriginId);
		DimQueue dimQueue = dimQueueDAO.getQueue(queueOriginId, branchOriginId);
		if (dimQueue == null) {
			log.debug("No queue found for queue {} in DB", queueOriginId);
		} else {
			cache.store(dimQueue.getBranchOriginId(), queueOriginId, dimQueue);
		}
		return dimQueue;
	}

	/**
	 * Unlike outcomes, a branch key is also required; the first missing field throws and stops the
	 * checks.
	 */
	protected void validateMandatoryFields(DimQueue dimQueue) {
		if (dimQueue == null) {
			throwValidationError("DimQueue must not be null");
		}
		if (dimQueue.getBranchOriginId() == null) {
			throwValidationError("Queue branch origin id must be specified");
		}
		if (dimQueue.getBranchKey() == null) {
			throwValidationError("Queue branch key must be specified");
		}
		if (dimQueue.getName() == null) {
			throwValidationError("Name must be specified");
		}
		if (dimQueue.getOriginId() == null) {
			throwValidationError("Queue origin id must be specified");
		}
	}

	protected void throwValidationError(String message) {
		throw new IllegalArgumentException(message);
	}

	/**
	 * A null argument fails on unboxing with NullPointerException.
	 */
	public void evictCache(Integer branchOriginId) {
		cache.clear((long)branchOriginId);
	}
}
