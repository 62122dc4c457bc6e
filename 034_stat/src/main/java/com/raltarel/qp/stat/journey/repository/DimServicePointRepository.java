/*
 * Resolves the current service point row for a branch and service point origin id. It returns the
 * stored row, inserts the first one, or, when the name or unit type name key differs, closes the
 * stored row with an end date and inserts a successor. Lookups check a static two-level cache
 * shared by all instances, then the DAO, and any row read or inserted is cached. After each
 * insert, the DAO's report-name update runs on the returned row before that row is cached.
 * evictCache clears a single branch from the cache.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.DimServicePointDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimServicePointRepository extends DimRepositoryBase {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Static, so one cache serves every instance. It is keyed by branch origin id, then by service
     * point origin id.
     */
    private static final TwoLevelEntityCache<Integer, DimServicePoint> cache = new TwoLevelEntityCache<>();
    private DimServicePointDAO dimServicePointDAO;

    @Autowired
    public void setDimServicePointDAO(DimServicePointDAO dimServicePointDAO) {
        this.dimServicePointDAO = dimServicePointDAO;
    }

    public DimServicePoint getOrCreateServicePoint(DimServicePoint dimServicePoint) {
        // Besides the ids and the name, a branch key must be present, although lookups here use
        // only the origin ids.
        validateMandatoryFields(dimServicePoint);

        // The whole input object is passed so that both ids come from the same source for the
        // cache and DB lookups.
        DimServicePoint persistedServicePoint = getServicePoint(dimServicePoint);
        if (persistedServicePoint == null) {// no such service point found in database, create a new service point row
            return createNewServicePointAndCloseOld(dimServicePoint);
        }
        // Two fields decide a change: name and unit type name key. A difference in either one
        // starts a new version.
        if (hasServicePointChanged(persistedServicePoint, dimServicePoint)) {// the service point has changed since last update
            return createNewServicePointAndCloseOld(persistedServicePoint, dimServicePoint);
        }
        // no changes detected, return existing service point
        return persistedServicePoint;
    }

    protected boolean hasServicePointChanged(final DimServicePoint savedServicePoint, final DimServicePoint newServicePoint) {
        return valueHasChanged(savedServicePoint.getName(), newServicePoint.getName()) || valueHasChanged(savedServicePoint.getServicePointUnitTypeNameKey(), newServicePoint.getServicePointUnitTypeNameKey());
    }

    private DimServicePoint createNewServicePointAndCloseOld(DimServicePoint servicePointToClose, DimServicePoint servicePointToUpdateWith) {
        closeServicePoint(servicePointToClose);
        return createNewServicePointAndCloseOld(servicePointToUpdateWith);
    }

    private void closeServicePoint(final DimServicePoint servicePointToClose) {
        // The cache entry is dropped before the end date is written, so a failing update leaves no
        // cached copy of the closed row.
        cache.remove(servicePointToClose.getBranchOriginId(), servicePointToClose.getOriginId());
        dimServicePointDAO.updateEndDate(servicePointToClose, getCurrentTime());
    }

    private DimServicePoint createNewServicePointAndCloseOld(DimServicePoint servicePointToCreate) {
        // Sets the start date on the caller's object, which becomes the inserted row.
        servicePointToCreate.setStartDate(getCurrentTime());
        DimServicePoint persistedServicePoint = dimServicePointDAO.insert(servicePointToCreate);
        // Runs on the row returned by the insert, so the object cached below is the one already
        // passed to this DAO update.
        dimServicePointDAO.updateRptName(persistedServicePoint);
        // The cache keys are read from the input object rather than from the returned row.
        cache.store(servicePointToCreate.getBranchOriginId(), servicePointToCreate.getOriginId(), persistedServicePoint);
        return persistedServicePoint;
    }

    private DimServicePoint getServicePoint(final DimServicePoint servicePoint) {
        DimServicePoint dimServicePoint = cache.get(servicePoint.getBranchOriginId(), servicePoint.getOriginId());
        if (dimServicePoint != null) {
            log.debug("found cached service point for service point {}", dimServicePoint.getOriginId());
            return dimServicePoint;
        }
        // The arguments go to the loader as origin id then branch id, the reverse of the cache's
        // order.
        return loadServicePoint(servicePoint.getOriginId(), servicePoint.getBranchOriginId());
    }

    private DimServicePoint loadServicePoint(final Integer servicePointOriginId, final Long branchOriginId) {
        log.debug("No cached service point found for service point {}, checking DB", servicePointOriginId);
        DimServicePoint dimServicePoint = dimServicePointDAO.getServicePoint(servicePointOriginId, branchOriginId);
        if (dimServicePoint == null) {
            log.debug("No service point found for service point {} in DB", servicePointOriginId);
        } else {
            // The cache keys are taken from the loaded row, and a miss is not cached.
            cache.store(dimServicePoint.getBranchOriginId(), dimServicePoint.getOriginId(), dimServicePoint);
        }
        return dimServicePoint;
    }

    protected void validateMandatoryFields(DimServicePoint dimServicePoint) {
        if (dimServicePoint == null) {
            throwValidationError("DimServicePoint must not be null");
        }
        if (dimServicePoint.getBranchOriginId() == null) {
            throwValidationError("Service point branch origin id must be specified");
        }
        // The first missing field in this sequence throws IllegalArgumentException; later checks
        // do not run.
        if (dimServicePoint.getBranchKey() == null) {
            throwValidationError("Service point branch key must be specified");
        }
        if (dimServicePoint.getName() == null) {
            throwValidationError("Name must be specified");
        }
        if (dimServicePoint.getOriginId() == null) {
            throwValidationError("Service point origin id must be specified");
        }
    }

    protected void throwValidationError(final String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * Unboxed to long for the branch key, so a null id throws NullPointerException. Other branches
     * keep their entries.
     */
    public void evictCache(final Integer branchOriginId) {
        cache.clear(branchOriginId.longValue());
    }
}
