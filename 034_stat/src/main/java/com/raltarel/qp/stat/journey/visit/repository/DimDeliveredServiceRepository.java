package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimDeliveredServiceDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimDeliveredService;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delivered services are versioned: a name change closes the current row with an end date and
 * inserts a new one starting now. The cache is keyed by branch origin id, then by delivered
 * service origin id.
 */
@Component
public class DimDeliveredServiceRepository extends DimRepositoryBase {

	private static final Logger log = LoggerFactory.getLogger(DimDeliveredServiceRepository.class);
	private final TwoLevelEntityCache<Integer, DimDeliveredService> cache = new TwoLevelEntityCache<>();
	
	@Autowired
	private DimDeliveredServiceDAO dimDeliveredServiceDAO; 
	
	
	/**
	 * Checks if a delivered service with provided origin id already exists for the provided branch
	 * and creates the delivered service in database if not.
	 * If an already existing delivered service with the same name is found, nothing is done,
	 * otherwise the existing one is closed and a new one is created
	 * @param branchOriginId the origin id of the branch
	 * @param dimDeliveredService the delivered service to create or update
	 * @return DimDeliveredService the new or existing delivered service for the provided branch
	 */
	public DimDeliveredService getCreateOrUpdateDeliveredService(Long branchOriginId, DimDeliveredService dimDeliveredService) {
		// Validation runs first, so a missing field fails with IllegalArgumentException before any
		// cache or DB access.
		validateMandatoryFields(dimDeliveredService);
		// The lookup and the later cache calls use the branchOriginId parameter, not the one on
		// the DTO, which is only checked for null.
		DimDeliveredService persistedDeliveredService = getDeliveredService(branchOriginId, dimDeliveredService.getOriginId());
		if (persistedDeliveredService == null) {
			return createNewDeliveredService(branchOriginId, dimDeliveredService);
		}
		else if (isChanged(persistedDeliveredService, dimDeliveredService)) {
			return createNewDeliveredServiceAndUpdateReferences(branchOriginId, persistedDeliveredService, dimDeliveredService);
		}
		return persistedDeliveredService;
	}
	
	
	private void validateMandatoryFields(DimDeliveredService dimDeliveredService) {
		if (dimDeliveredService == null) {
			throw new IllegalArgumentException("DimDeliveredService must not be null");
		} else if(dimDeliveredService.getBranchOriginId() == null) {
			throw new IllegalArgumentException("Branch origin id must be specified");
		} else if(dimDeliveredService.getName() == null) {
			throw new IllegalArgumentException("Name must be specified");
		} else if (dimDeliveredService.getOriginId() == null) {
			throw new IllegalArgumentException("Delivered service origin id must not be null");
		}
	}
	

	
	/**
	 * Find the delivered service stored with provided id in cache or db
	 * @param branchOriginId the origin id of the branch
	 * @param deliveredServiceOriginId the origin id of the delivered service to find
	 * @return the delivered service if found otherwise null
	 */
	private DimDeliveredService getDeliveredService(Long branchOriginId, Integer deliveredServiceOriginId) {
		DimDeliveredService dimDeliveredService = cache.get(branchOriginId, deliveredServiceOriginId);
		if (dimDeliveredService != null) {
			log.debug("Found cached delivered service for branch with origin id {} and delivered service with origin id {}", branchOriginId, deliveredServiceOriginId);
			return dimDeliveredService;
		}
		return loadDeliveredService(branchOriginId, deliveredServiceOriginId);
	}
	

	/**
	 * Insert delivered service in DW
	 * @param branchOriginId the origin id of the branch
	 * @param dimDeliveredService the delivered service to insert
	 * @return the inserted delivered service
	 */
	private DimDeliveredService createNewDeliveredService(Long branchOriginId, DimDeliveredService dimDeliveredService) {
		// A null end date leaves the new row open as the current version.
		dimDeliveredService.setStartDate(getCurrentTime());
		dimDeliveredService.setEndDate(null);
		// The inserted row is not cached here; the next lookup loads it from the DB and caches it
		// then.
		return dimDeliveredServiceDAO.insert(dimDeliveredService);
	}


	private boolean isChanged(DimDeliveredService persisted, DimDeliveredService dimDeliveredService) {
		if (valueHasChanged(persisted.getName(), dimDeliveredService.getName())) {
			return true;
		}
		return false;
	}
	
	private DimDeliveredService createNewDeliveredServiceAndUpdateReferences(Long branchOriginId,
			DimDeliveredService persisted, DimDeliveredService dimDeliveredService) {
		persisted.setEndDate(getCurrentTime());
		dimDeliveredServiceDAO.updateEndDate(persisted, getCurrentTime());
		// Evicting the closed version keeps later lookups from returning it from the cache.
		cache.remove(branchOriginId, persisted.getOriginId());
		return createNewDeliveredService(branchOriginId, dimDeliveredService);
	}


	/**
	 * Find the delivered service stored with provided id in DB
	 * @param branchOriginId the origin id of the branch
	 * @param deliveredServiceOriginId the origin id of the delivered service to find
	 * @return the delivered service if found otherwise null
	 */
	private DimDeliveredService loadDeliveredService(Long branchOriginId, Integer deliveredServiceOriginId) {
		log.debug("No cached delivered service found form branch with origin id {} and delivered service {}, checking DB", branchOriginId, deliveredServiceOriginId);
		// The parameters are branch origin id, then delivered service origin id, and this order
		// must match the DAO's query.
		DimDeliveredService deliveredService = this.dimDeliveredServiceDAO.getSingleResult(new Object[]{branchOriginId, deliveredServiceOriginId});
		if (deliveredService == null) {
			log.debug("No delivered service found for branch with origin id {} an delivered service {} in DB", branchOriginId, deliveredServiceOriginId);
		} else {
			cache.store(branchOriginId, deliveredServiceOriginId, deliveredService);
		}
		return deliveredService;
	}
	
	public void evictCache(Integer branchOriginId) {
		// A null branchOriginId throws NullPointerException on unboxing.
		cache.clear(branchOriginId.longValue());
	}
	
}
