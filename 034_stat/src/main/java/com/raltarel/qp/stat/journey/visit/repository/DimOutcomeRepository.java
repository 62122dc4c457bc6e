/*
 * Keeps outcome dimension rows current for a branch and outcome origin id, returning the stored
 * row or inserting a new one. getOrCreateOutcome validates the input, then looks in a static
 * two-level cache keyed by branch origin id and then origin id, and falls back to the DAO, caching
 * any row it finds. If no row exists, the input is inserted with a start date of now. If the
 * stored name differs, the old row gets an end date and leaves the cache, and a new row is
 * inserted and cached.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimOutcomeDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimOutcome;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimOutcomeRepository extends DimRepositoryBase {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Static, so every instance of this repository shares one cache; the first key is the branch
	 * origin id and the second the outcome origin id.
	 */
	private static final TwoLevelEntityCache<Integer, DimOutcome> cache = new TwoLevelEntityCache<Integer, DimOutcome>();

	private DimOutcomeDAO dimOutcomeDAO;
	@Autowired
	public void setDimOutcomeDAO(DimOutcomeDAO dimOutcomeDAO) {
		this.dimOutcomeDAO = dimOutcomeDAO;
	}


	/**
	 * Only the name decides a change: with stored name "A" and incoming "B", the "A" row is closed
	 * and the newly inserted "B" row is returned; equal names return the stored row untouched.
	 */
	public DimOutcome getOrCreateOutcome(DimOutcome dimOutcome) {
		// Must run first, since the lookups below dereference the branch and origin ids without
		// null checks.
		validateMandatoryFields(dimOutcome);
		DimOutcome persistedOutcome = getOutcome(dimOutcome);
		if (persistedOutcome == null) {
			return createNewOutcomeAndCloseOld(dimOutcome);
		}
		if (hasOutcomeChanged(persistedOutcome, dimOutcome)) {
			return createNewOutcomeAndCloseOld(persistedOutcome, dimOutcome);
		}
		return persistedOutcome;
	}

	protected boolean hasOutcomeChanged(DimOutcome savedOutcome, DimOutcome newOutcome) {
		return valueHasChanged(savedOutcome.getName(), newOutcome.getName());
	}

	/**
	 * Closing first takes the old row's end time before the replacement's start time, both from
	 * getCurrentTime.
	 */
	private DimOutcome createNewOutcomeAndCloseOld(DimOutcome outcomeToClose, DimOutcome outcomeToUpdateWith) {
		closeOutcome(outcomeToClose);
		return createNewOutcomeAndCloseOld(outcomeToUpdateWith);
	}

	private void closeOutcome(DimOutcome outcomeToClose) {
		// The entry is removed before the end date is written; the insert that follows stores the
		// replacement under the same keys.
		cache.remove(outcomeToClose.getBranchOriginId(), outcomeToClose.getOriginId());
		dimOutcomeDAO.updateEndDate(outcomeToClose, getCurrentTime());
	}

	/**
	 * Only inserts: it sets the start date on the caller's object, then caches the DAO's returned
	 * row under the input's own ids.
	 */
	private DimOutcome createNewOutcomeAndCloseOld(DimOutcome outcomeToCreate) {
		outcomeToCreate.setStartDate(getCurrentTime());
		DimOutcome persistedServicePoint = dimOutcomeDAO.insert(outcomeToCreate);
		cache.store(outcomeToCreate.getBranchOriginId(), outcomeToCreate.getOriginId(), persistedServicePoint);
		return persistedServicePoint;
	}

	private DimOutcome getOutcome(DimOutcome dimOutcome) {
		DimOutcome cachedOutcome = cache.get(dimOutcome.getBranchOriginId(), dimOutcome.getOriginId());
		if (cachedOutcome != null) {
			log.debug("found cached outcome for outcome {}", dimOutcome.getOriginId());
			return cachedOutcome;
		}
		return loadOutcome(dimOutcome.getOriginId(), dimOutcome.getBranchOriginId());
	}

	/**
	 * A missing row is not cached, so every call for an unknown outcome reaches the DAO until one
	 * is inserted.
	 */
	private DimOutcome loadOutcome(Integer outcomeOriginId, Long branchOriginId) {
		log.debug("No cached outcome found for outcome {}, checking DB", outcomeOriginId);
		DimOutcome dimOutcome = dimOutcomeDAO.getOutcome(outcomeOriginId, branchOriginId);
		if (dimOutcome == null) {
			log.debug("No outcome found for outcome {} in DB", outcomeOriginId);
		} else {
			cache.store(dimOutcome.getBranchOriginId(), dimOutcome.getOriginId(), dimOutcome);
		}
		return dimOutcome;
	}

	/**
	 * throwValidationError always throws, so only the first missing field is reported, checked in
	 * the order object, branch id, name, origin id.
	 */
	protected void validateMandatoryFields(DimOutcome dimOutcome) {
		if (dimOutcome == null) {
			throwValidationError("DimOutcome must not be null");
		}
		if (dimOutcome.getBranchOriginId() == null) {
			throwValidationError("Outcome branch origin id must be specified");
		}
		if (dimOutcome.getName() == null) {
			throwValidationError("Name must be specified");
		}
		if (dimOutcome.getOriginId() == null) {
			throwValidationError("Outcome origin id must be specified");
		}
	}

    /**
     * Joins origin id and branch id with a colon, e.g. 7 and 3 give "7:3".
     */
    private String getCacheKey(DimOutcome outcome) {
        return outcome.getOriginId() + ":" + outcome.getBranchOriginId();
    }

	protected void throwValidationError(String message) {
		throw new IllegalArgumentException(message);
	}

	/**
	 * The Integer is unboxed and widened to long for the cache's branch key, so a null argument
	 * throws NullPointerException.
	 */
	public void evictCache(Integer branchOriginId) {
		cache.clear((long) branchOriginId);
	}
}
