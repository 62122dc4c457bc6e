/*
 * Keeps versioned service rows per branch. For a branch and origin id, a call returns the stored
 * row, inserts one when none exists, or ends the stored row and inserts a successor when the name
 * or getTransactionTimeSl value differs. The class does not validate its input, and it carries its
 * own null-safe comparison and timestamp helpers. Lookups use a per-instance two-level cache, then
 * the DAO.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.DimServiceDao;
import com.raltarel.qp.stat.journey.dto.DimService;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimServiceRepository {

    private static final Logger log = LoggerFactory.getLogger(DimServiceRepository.class);


    /**
     * Keyed by branch origin id, then by the Long service origin id.
     */
    private final TwoLevelEntityCache<Long, DimService> cache = new TwoLevelEntityCache<>();
    private DimServiceDao dimServiceDao;

    public DimService getCreateOrUpdateDimService(DimService service) {
        // There is no validation step, so a null service fails at its first getter call.
        DimService existing = getService(service.getOriginId(), service.getBranchOriginId());
        if (existing == null) {
            return createNewService(service);
        }
        if (isChanged(existing, service)) {
            return createNewServiceAndCloseOldService(existing, service);
        }
        return existing;
    }

    private DimService getService(final Long originId, final Long branchOriginId) {
        DimService service = this.cache.get(branchOriginId, originId);
        if (service == null) {
            log.debug("No cached service found for [{}, {}], checking DB", branchOriginId, originId);
            service = dimServiceDao.getSingleResult(originId, branchOriginId);
            if (service == null) {
                log.debug("No service found for [{}, {}]", branchOriginId, originId);
            } else {
                this.cache.store(branchOriginId, originId, service);
            }
        } else {
            log.debug("Found service [{}] in cache", service);
        }

        return service;
    }

    private DimService createNewService(DimService serviceToCreate) {
        serviceToCreate.setStartDate(getCurrentTimeAsSqlDate());
        // Clearing the end date leaves the inserted row open. The caller's object is modified in
        // place.
        serviceToCreate.setEndDate(null);
        DimService createdService = dimServiceDao.insert(serviceToCreate);
        dimServiceDao.updateRptName(createdService);
        // Keyed by the inserted row's ids, so when those match the looked-up ids, this row takes
        // the place of the closed version in the cache.
        this.cache.store(createdService.getBranchOriginId(), createdService.getOriginId(), createdService);
        return createdService;
    }

    private DimService createNewServiceAndCloseOldService(DimService persisted, DimService serviceToCreate) {
        closeService(persisted);
        return createNewService(serviceToCreate);
    }

    private void closeService(DimService persisted) {
        // The stored row is not removed from the cache here. createNewService stores the new row
        // afterwards.
        persisted.setEndDate(getCurrentTimeAsSqlDate());
        dimServiceDao.updateEndDate(persisted, getCurrentTimeAsSqlDate());
    }

    private boolean isChanged(DimService persisted, DimService candidate) {
        // A change in either field, including one side being null, creates a new version.
        return valueHasChanged(persisted.getName(), candidate.getName())
                || valueHasChanged(persisted.getTransactionTimeSl(), candidate.getTransactionTimeSl());
    }

    /**
     * Null-safe inequality. Tracing the branches: (null, "A") gives true, ("A", null) gives true,
     * ("A", "B") gives true through equals, and (null, null) or ("A", "A") gives false.
     */
    private boolean valueHasChanged(final Object persistedValue, final Object changedValue) {
        if (persistedValue == null && changedValue != null) {// one has value the other not
            return true;
        } else if (persistedValue != null && changedValue == null) {
            return true;
        } else if (persistedValue != null && !persistedValue.equals(changedValue)) {// both set, but different
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the current wall-clock time in milliseconds as a java.sql.Timestamp, used for both
     * start and end dates.
     */
    private Timestamp getCurrentTimeAsSqlDate() {
        return new Timestamp(new Date().getTime());
    }

    @Autowired
    public void setDimServiceDao(DimServiceDao dimServiceDao) {
        this.dimServiceDao = dimServiceDao;
    }


    /**
     * Clears one branch level of the cache. The Integer is widened to long to match the Long first
     * key.
     */
    public void evictCache(final Integer branchOriginId) {
        cache.clear(branchOriginId.longValue());
    }

    protected void evictCache() {
        cache.clear();
    }
}
