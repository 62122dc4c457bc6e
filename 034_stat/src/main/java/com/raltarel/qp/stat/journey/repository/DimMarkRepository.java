/*
 * Keeps versioned mark rows per branch. Each call does one of three things for a (branch origin
 * id, mark origin id) pair: it returns the stored row, inserts the first row, or, when the name or
 * mark type key differs, writes an end date to the stored row and inserts a new row with a fresh
 * start date. Lookups try a per-instance two-level cache (branch, then mark) before the DAO, and
 * every row read or inserted is cached. The DAO comes in by setter injection and must be set
 * before any call.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.DimMarkDao;
import com.raltarel.qp.stat.journey.dto.DimMark;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimMarkRepository extends DimRepositoryBase {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The first key is the branch origin id and the second is the mark origin id.
     * evictCache(Integer) clears one branch and evictCache() clears everything.
     */
    private TwoLevelEntityCache<Integer, DimMark> cache = new TwoLevelEntityCache<>();
    private DimMarkDao dimMarkDao;

    @Autowired
    public void setDimMarkDao(DimMarkDao dimMarkDao) {
        this.dimMarkDao = dimMarkDao;
    }

    public DimMark getOrCreateMark(DimMark dimMark) {
        // Every field read below is checked here. The first missing one throws
        // IllegalArgumentException.
        validateMandatoryFields(dimMark);

        DimMark persistedMark = getMark(dimMark.getBranchOriginId(), dimMark.getOriginId());
        if (persistedMark == null) {// no such mark found in database, create a new mark row
            return createNewMarkAndCloseOld(dimMark.getBranchOriginId(), dimMark);
        }
        // Only name and mark type key are compared, so a difference in any other field returns the
        // stored row unchanged.
        if (hasMarkChanged(persistedMark, dimMark)) {// the mark has changed since last update
            return createNewMarkAndCloseOld(dimMark.getBranchOriginId(), persistedMark, dimMark);
        }
        // no changes detected, return existing mark
        return persistedMark;
    }

    protected boolean hasMarkChanged(final DimMark savedMark, final DimMark newMark) {
        // Each field comparison goes to the base class helper. A difference in either field is
        // enough to start a new version.
        return valueHasChanged(savedMark.getName(), newMark.getName()) || valueHasChanged(savedMark.getMarkTypeKey(), newMark.getMarkTypeKey());
    }

    private DimMark createNewMarkAndCloseOld(Long branchOriginId, DimMark markToClose, DimMark markToUpdateWith) {
        closeMark(markToClose);
        return createNewMarkAndCloseOld(branchOriginId, markToUpdateWith);
    }

    /**
     * The cache entry is removed before the DB update, so if the update throws, later lookups read
     * the DB instead of a cached old row.
     */
    private void closeMark(final DimMark markToClose) {
        cache.remove(markToClose.getBranchOriginId(), markToClose.getOriginId());
        dimMarkDao.updateEndDate(markToClose, getCurrentTime());
    }

    /**
     * Inserts only. Any closing of a previous row is done by the three-argument overload before it
     * calls this one. The start date is set on the caller's object, so that object is modified.
     */
    private DimMark createNewMarkAndCloseOld(Long branchOriginId, DimMark markToCreate) {
        markToCreate.setStartDate(getCurrentTime());
        DimMark persistedMark = dimMarkDao.insert(markToCreate);
        dimMarkDao.updateRptName(persistedMark);
        // Keyed by the origin id of the returned row, taking the place of the entry that closeMark
        // removed.
        this.cache.store(branchOriginId, persistedMark.getOriginId(), persistedMark);
        return persistedMark;
    }

    private DimMark getMark(Long branchOriginId, Integer markOrigId) {
        DimMark dimMark = cache.get(branchOriginId, markOrigId);
        if (dimMark != null) {
            log.debug("found cached mark for branch {} and mark {}", branchOriginId, markOrigId);
            return dimMark;
        }
        return loadMark(branchOriginId, markOrigId);
    }

    private DimMark loadMark(Long branchOriginId, Integer markOrigId) {
        log.debug("No cached mark found for branch {} and mark {}, checking DB", branchOriginId, markOrigId);
        // A row found in the DB is cached and a miss is not, so repeated misses query the DB each
        // time.
        DimMark dimMark = dimMarkDao.getMark(branchOriginId, markOrigId);
        if (dimMark == null) {
            log.debug("No mark found for branch {} and mark {} in DB", branchOriginId, markOrigId);
        } else {
            this.cache.store(branchOriginId, markOrigId, dimMark);

        }
        return dimMark;
    }

    protected void validateMandatoryFields(DimMark dimMark) {
        if (dimMark == null) {
            throwValidationError("DimMark must not be null");
        }
        if (dimMark.getBranchOriginId() == null) {
            throwValidationError("Mark branch origin id must be specified");
        }
        if (dimMark.getMarkTypeKey() == null) {
            throwValidationError("Mark type key must be specified");
        }
        if (dimMark.getName() == null) {
            throwValidationError("Name must be specified");
        }
        if (dimMark.getOriginId() == null) {
            throwValidationError("Mark origin id must be specified");
        }
    }

    protected void throwValidationError(final String message) {
        throw new IllegalArgumentException(message);
    }


    public void evictCache(final Integer branchOriginId) {
        // Unboxed to long for the branch key, so a null branch id throws NullPointerException.
        cache.clear(branchOriginId.longValue());
    }

    protected void evictCache() {
        cache.clear();
    }
}
