/*
 * Maintains versioned mark type rows per branch. For a (branch origin id, mark type origin id)
 * pair, a call returns the stored row, inserts one when none exists, or, when the name differs,
 * writes an end date to the stored row and inserts a replacement with a new start date and no end
 * date. Lookups try a two-level in-memory cache, then the DAO, and cache any row they find or
 * insert. The DAO arrives through setter injection and must be present before the first call.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.DimMarkTypeDAO;
import com.raltarel.qp.stat.journey.dto.DimMarkType;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimMarkTypeRepository extends DimRepositoryBase {

    private static final Logger log = LoggerFactory.getLogger(DimMarkTypeRepository.class);

    /**
     * Keyed by branch origin id, then by mark type origin id. Each instance has its own cache.
     */
    private TwoLevelEntityCache<Integer, DimMarkType> cache = new TwoLevelEntityCache<>();
    private DimMarkTypeDAO dimMarkTypeDAO;

    public DimMarkType getCreateOrUpdateMarkType(DimMarkType dimMarkType) {
        // Throws IllegalArgumentException on a null argument, then on a missing branch id, name or
        // origin id, checked in that order.
        validateMandatoryFields(dimMarkType);
        DimMarkType persisted = getMarkType(dimMarkType.getBranchOriginId(), dimMarkType.getOriginId());
        if (persisted == null) {
            return createNewMarkType(dimMarkType.getBranchOriginId(), dimMarkType);
        }
        // Only the name is compared. Differences in other fields leave the stored row in use.
        if (isChanged(persisted, dimMarkType)) {
            return createNewMarkTypeAndUpdateReferences(dimMarkType.getBranchOriginId(), persisted, dimMarkType);
        }
        return persisted;
    }

    protected void validateMandatoryFields(DimMarkType dimMarkType) {
        if (dimMarkType == null) {
            throwValidationError("DimMarkType must not be null");
        }
        if (dimMarkType.getBranchOriginId() == null) {
            throwValidationError("Mark type branch key must be specified");
        }
        if (dimMarkType.getName() == null) {
            throwValidationError("Name must be specified");
        }
        if (dimMarkType.getOriginId() == null) {
            throwValidationError("Mark type origin id must be specified");
        }
    }

    protected void throwValidationError(final String message) {
        throw new IllegalArgumentException(message);
    }

    private DimMarkType getMarkType(final Long branchOriginId, final Integer markTypeOrigId) {
        DimMarkType dimMarkType = cache.get(branchOriginId, markTypeOrigId);
        if (dimMarkType != null) {
            log.debug("Found cached mark type for branch {} and mark {}", branchOriginId, markTypeOrigId);
            return dimMarkType;
        } else {
            return loadMarkType(branchOriginId, markTypeOrigId);
        }
    }

    private DimMarkType loadMarkType(final Long branchOriginId, Integer markTypeOrigId) {
        log.debug("No cached mark found for branch {} and mark type {}, checking DB", branchOriginId, markTypeOrigId);
        DimMarkType dimMarkType = dimMarkTypeDAO.getSingleResult(branchOriginId, markTypeOrigId);
        if (dimMarkType == null) {
            log.debug("No mark type found for branch {} and mark {} in DB", branchOriginId, markTypeOrigId);
        } else {
            cache.store(branchOriginId, markTypeOrigId, dimMarkType);
        }
        return dimMarkType;
    }

    /**
     * Clearing the end date leaves the new row open even if the caller's object carried an end
     * date. The caller's object itself is modified before the insert.
     */
    private DimMarkType createNewMarkType(Long branchOriginId, DimMarkType dimMarkTypeFromDataEntry) {
        dimMarkTypeFromDataEntry.setStartDate(getCurrentTime());
        dimMarkTypeFromDataEntry.setEndDate(null);
        DimMarkType persistedMarkType = dimMarkTypeDAO.insert(dimMarkTypeFromDataEntry);
        // Cached under the inserted row's origin id. When that id matches the one looked up, later
        // lookups get this version instead of the closed one.
        cache.store(branchOriginId, persistedMarkType.getOriginId(), persistedMarkType);
        return persistedMarkType;
    }

    private DimMarkType createNewMarkTypeAndUpdateReferences(Long branchOriginId, DimMarkType persisted, DimMarkType changedDimMarkFromFactTable) {
        // The end date is set on the in-memory stored row before the DAO update. Its cache entry
        // is not removed here; the insert that follows stores the new row.
        persisted.setEndDate(getCurrentTime());
        //Saving previous markType with the updated end date
        closeDimMark(persisted);

        return createNewMarkType(branchOriginId, changedDimMarkFromFactTable);
    }

    private void closeDimMark(final DimMarkType persisted) {
        // The DAO receives its own getCurrentTime() value as the end date.
        dimMarkTypeDAO.updateEndDate(persisted, getCurrentTime());
    }

    protected boolean isChanged(DimMarkType persisted, DimMarkType changed) {
        return valueHasChanged(persisted.getName(), changed.getName());
    }

    @Autowired
    public void setDimMarkTypeDAO(DimMarkTypeDAO dimMarkTypeDAO) {
        this.dimMarkTypeDAO = dimMarkTypeDAO;
    }


    public void evictCache(final Integer branchOriginId) {
        // Clears one branch level of the cache. The id is unboxed to long, so a null id throws
        // NullPointerException.
        cache.clear(branchOriginId.longValue());
    }

    protected void evictCache() {
        cache.clear();
    }
}
