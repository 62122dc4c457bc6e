/*
 * Finds or creates entry point dimension rows, keyed by branch origin id and entry point origin
 * id. getOrCreateEntryPoint validates the input, checks a two-level cache and then the DAO, and
 * inserts a new row when none exists. When the stored row's name or unit type name key differs
 * from the incoming one, the old row is dropped from the cache and given an end date, and a new
 * row is inserted with a fresh start date.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimEntryPointDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimEntryPoint;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimEntryPointRepository extends DimRepositoryBase {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * This cache is static, so every instance of this class shares it, and evictCache on any
	 * instance clears the branch for all of them.
	 */
	private static final TwoLevelEntityCache<Integer, DimEntryPoint> cache = new TwoLevelEntityCache<>();
	
	private DimEntryPointDAO dimEntryPointDAO; 
	
	@Autowired
	public void setDimEntryPointDAO(DimEntryPointDAO dimEntryPointDAO) {
		this.dimEntryPointDAO = dimEntryPointDAO;
	}

	/**
	 * The argument itself is mutated with a start date on the create and change paths. When
	 * nothing changed, the stored row is returned instead of the argument.
	 */
	public DimEntryPoint getOrCreateEntryPoint(DimEntryPoint dimEntryPoint) {
		validateMandatoryFields(dimEntryPoint);
		DimEntryPoint persistedEntryPoint = getEntryPoint(dimEntryPoint);
		if (persistedEntryPoint == null) {
			return createNewEntryPoint(dimEntryPoint);
		} else if (hasEntryPointChanged(persistedEntryPoint, dimEntryPoint)) {
			return createNewEntryPointAndCloseOld(persistedEntryPoint, dimEntryPoint);
		}
		return persistedEntryPoint;
	}

	protected boolean hasEntryPointChanged(DimEntryPoint savedEntryPoint, DimEntryPoint newEntryPoint) {
		return valueHasChanged(savedEntryPoint.getName(), newEntryPoint.getName()) || valueHasChanged(savedEntryPoint.getEntryPointUnitTypeNameKey(), newEntryPoint.getEntryPointUnitTypeNameKey());
	}
	
	private DimEntryPoint createNewEntryPointAndCloseOld(DimEntryPoint entryPointToClose, DimEntryPoint entryPointToUpdateWith) {
		closeEntryPoint(entryPointToClose);
		return createNewEntryPoint(entryPointToUpdateWith);
	}

	private void closeEntryPoint(DimEntryPoint entryPointToClose) {
		// Removing the entry before the new insert keeps later lookups from returning the closed
		// row. createNewEntryPoint then caches the new row under the same two ids.
		cache.remove(entryPointToClose.getBranchOriginId(), entryPointToClose.getOriginId());
		dimEntryPointDAO.updateEndDate(entryPointToClose, getCurrentTime());
	}
	
	private DimEntryPoint createNewEntryPoint(DimEntryPoint entryPointToCreate) {
		entryPointToCreate.setStartDate(getCurrentTime());
		DimEntryPoint persistedEntryPoint = dimEntryPointDAO.insert(entryPointToCreate);
		dimEntryPointDAO.updateRptName(persistedEntryPoint);
		cache.store(entryPointToCreate.getBranchOriginId(), entryPointToCreate.getOriginId(), persistedEntryPoint);
		return persistedEntryPoint;
	}

	private DimEntryPoint getEntryPoint(DimEntryPoint entryPoint) {
		DimEntryPoint dimEntryPoint = cache.get(entryPoint.getBranchOriginId(), entryPoint.getOriginId());
		if (dimEntryPoint != null) {
			log.debug("found cached entry point for entry point {}", entryPoint.getOriginId());
			return dimEntryPoint;
		}
		return loadEntryPoint(entryPoint);
	}

	private DimEntryPoint loadEntryPoint(DimEntryPoint entryPoint) {
		log.debug("No cached entry point found for entry point {}, checking DB", entryPoint.getOriginId());
		// The DAO takes the origin id first and the branch origin id second, which is the reverse
		// of the cache's key order.
		DimEntryPoint dimEntryPoint = dimEntryPointDAO.getEntryPoint(entryPoint.getOriginId(), entryPoint.getBranchOriginId());
		// A miss is not cached, so every later lookup for the same ids queries the database again
		// until a row exists.
		if (dimEntryPoint == null) {
			log.debug("No entry point found for entry point {} in DB", entryPoint.getOriginId());
		} else {
			cache.store(dimEntryPoint.getBranchOriginId(), dimEntryPoint.getOriginId(), dimEntryPoint);
		}
		return dimEntryPoint;
	}

	/**
	 * The checks run in order, and the first missing value throws through throwValidationError.
	 * branchKey is required here in addition to the ids and the name.
	 */
	protected void validateMandatoryFields(final DimEntryPoint dimEntryPoint) {
		if (dimEntryPoint == null) {
			throwValidationError("DimEntryPoint must not be null");
		}
		if (dimEntryPoint.getBranchOriginId() == null) {
			throwValidationError("Entry point branch origin id must be specified");
		}
		if (dimEntryPoint.getBranchKey() == null) {
			throwValidationError("Entry point branch key must be specified");
		}
		if (dimEntryPoint.getName() == null) {
			throwValidationError("Name must be specified");
		}
		if (dimEntryPoint.getOriginId() == null) {
			throwValidationError("Entry point origin id must be specified");
		}
	}


	private String getCacheKey(final DimEntryPoint dimEntryPoint) {
		return dimEntryPoint.getOriginId() + ":" + dimEntryPoint.getBranchOriginId();
	}
	
	protected void throwValidationError(final String message) {
		throw new IllegalArgumentException(message);
	}
	
	/**
	 * Converts the Integer to a long for the cache, so a null argument throws
	 * NullPointerException.
	 */
	public void evictCache(Integer branchOriginId) {
		cache.clear(branchOriginId.longValue());
	}
	
}
