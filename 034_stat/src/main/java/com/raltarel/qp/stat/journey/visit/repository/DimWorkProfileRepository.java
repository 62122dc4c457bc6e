/*
 * Returns the stored work profile for a branch and origin id, kept as a dated history. When the
 * name differs from the stored row, that row gets an end date and a new row starting now is
 * inserted. A static two-level cache keyed by branch origin id and work-profile origin id sits in
 * front of the DAO. Each load or insert fills the cache, and lookups try the cache before the DB.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimWorkProfileDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimWorkProfile;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimWorkProfileRepository extends DimRepositoryBase {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private static final TwoLevelEntityCache<Integer, DimWorkProfile> cache = new TwoLevelEntityCache<Integer, DimWorkProfile>();

	private DimWorkProfileDAO dimWorkProfileDAO;

	@Autowired
	public void setDimWorkProfileDAO(DimWorkProfileDAO dimWorkProfileDAO) {
		this.dimWorkProfileDAO = dimWorkProfileDAO;
	}

	/**
	 * There are three outcomes. If nothing is stored, a new row is inserted. If the name changed,
	 * the old row is closed and a replacement is inserted. Otherwise the stored row is returned as
	 * is.
	 */
	public DimWorkProfile getOrCreateWorkProfile(DimWorkProfile dimWorkProfile) {
		validateMandatoryFields(dimWorkProfile);
		DimWorkProfile persistedWorkProfile = getWorkProfile(dimWorkProfile);
		if (persistedWorkProfile == null) {
			return createNewWorkProfile(dimWorkProfile);
		} else if (hasWorkProfileChanged(persistedWorkProfile, dimWorkProfile)) {
			return createNewWorkProfile(persistedWorkProfile, dimWorkProfile);
		} else {
			return persistedWorkProfile;
		}
	}

	protected boolean hasWorkProfileChanged(DimWorkProfile savedWorkProfile, DimWorkProfile newWorkProfile) {
		return valueHasChanged(savedWorkProfile.getName(), newWorkProfile.getName());
	}

	/**
	 * The old row is closed before the insert, so its end date is taken from getCurrentTime before
	 * the new row's start date is.
	 */
	private DimWorkProfile createNewWorkProfile(DimWorkProfile workProfileToClose, DimWorkProfile workProfileToUpdateWith) {
		closeWorkProfile(workProfileToClose);
		return createNewWorkProfile(workProfileToUpdateWith);
	}

	private void closeWorkProfile(DimWorkProfile workProfileToClose) {
		// The entry is evicted so the closed row is no longer served from the cache; the insert
		// that follows caches its replacement under the same keys.
		cache.remove(workProfileToClose.getBranchOriginId(), workProfileToClose.getOriginId());
		dimWorkProfileDAO.updateEndDate(workProfileToClose, getCurrentTime());
	}

	private DimWorkProfile createNewWorkProfile(DimWorkProfile workProfileToCreate) {
		// The start date is written onto the caller's object, which is then handed to the DAO
		// insert.
		workProfileToCreate.setStartDate(getCurrentTime());
		DimWorkProfile persistedWorkProfile = dimWorkProfileDAO.insert(workProfileToCreate);
		// The row is cached under the ids of the row the DAO returns.
		cache.store(persistedWorkProfile.getBranchOriginId(), persistedWorkProfile.getOriginId(),
				persistedWorkProfile);
		return persistedWorkProfile;
	}

	private DimWorkProfile getWorkProfile(DimWorkProfile dimWorkProfile) {
		DimWorkProfile dimServicePoint = cache.get(dimWorkProfile.getBranchOriginId(),
				dimWorkProfile.getOriginId());
		if (dimServicePoint != null) {
			log.debug("found cached work profile for work profile {}", dimWorkProfile.getOriginId());
			return dimServicePoint;
		}
		return loadWorkProfile(dimWorkProfile.getOriginId(), dimWorkProfile.getBranchOriginId());
	}

	private DimWorkProfile loadWorkProfile(Integer workProfileOriginId, Long branchOriginId) {
		log.debug("No cached work profile found for work profile {}, checking DB", workProfileOriginId);
		DimWorkProfile dimWorkProfile = dimWorkProfileDAO.getWorkProfile(workProfileOriginId, branchOriginId);
		if (dimWorkProfile == null) {
			log.debug("No work profile found for work profile {} in DB", workProfileOriginId);
		} else {
			cache.store(dimWorkProfile.getBranchOriginId(), dimWorkProfile.getOriginId(), dimWorkProfile);
		}
		return dimWorkProfile;
	}

	/**
	 * Every failure goes through throwValidationError, which throws IllegalArgumentException here.
	 */
	protected void validateMandatoryFields(DimWorkProfile dimWorkProfile) {
		if (dimWorkProfile == null) {
			throwValidationError("DimWorkProfile must not be null");
		}
		if (dimWorkProfile.getBranchOriginId() == null) {
			throwValidationError("WorkProfile branch origin id must be specified");
		}
		if (dimWorkProfile.getName() == null) {
			throwValidationError("Name must be specified");
		}
		if (dimWorkProfile.getOriginId() == null) {
			throwValidationError("WorkProfile origin id must be specified");
		}
	}

	protected void throwValidationError(String message) {
		throw new IllegalArgumentException(message);
	}

	public void evictCache(Integer branchOriginId) {
		cache.clear(branchOriginId.longValue());
	}

}
