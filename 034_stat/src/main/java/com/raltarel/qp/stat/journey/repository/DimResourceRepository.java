/*
 * Returns the id of the current resource row for a (branch origin id, resource origin id) pair. It
 * inserts a first row when none exists, or, when the name has changed, ends the stored row and
 * inserts a new one with a fresh start date. Rows come from a static two-level cache that all
 * instances of this class share, with the DAO as fallback, and rows read or inserted are cached.
 * Only the chosen row's id is returned to callers.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.DimResourceDAO;
import com.raltarel.qp.stat.journey.dto.DimResource;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimResourceRepository extends DimRepositoryBase {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Static, so it is shared by every instance of this class and lives as long as the class. The
     * first key is the branch origin id and the second is the resource origin id.
     */
    private static final TwoLevelEntityCache<Integer, DimResource> cache = new TwoLevelEntityCache<>();
    private DimResourceDAO dimResourceDAO;


    @Autowired
    public void setDimResourceDAO(DimResourceDAO dimResourceDAO) {
        this.dimResourceDAO = dimResourceDAO;
    }

    public Long getOrCreateResource(DimResource dimResource) {
        // Throws IllegalArgumentException on a null argument or a missing branch id, name or
        // origin id.
        validateMandatoryFields(dimResource);

        // The arguments go in as origin id then branch id, while the cache itself takes the branch
        // first.
        DimResource persistedResource = getResource(dimResource.getOriginId(), dimResource.getBranchOriginId());
        if (persistedResource == null) {// no such resource found in database, create a new resource row
            return createNewResourceAndCloseOld(dimResource).getId();
        }
        // Name is the only field compared; a change there closes the stored row and returns the
        // new row's id.
        if (hasResourceChanged(persistedResource, dimResource)) {// the resource has changed since last update
            return createNewResourceAndCloseOld(persistedResource, dimResource).getId();
        }
        // no changes detected, return existing resource
        return persistedResource.getId();
    }

    protected boolean hasResourceChanged(final DimResource savedResource, final DimResource newResource) {
        return valueHasChanged(savedResource.getName(), newResource.getName());
    }

    private DimResource createNewResourceAndCloseOld(DimResource resourceToClose, DimResource resourceToUpdateWith) {
        closeResource(resourceToClose);
        return createNewResourceAndCloseOld(resourceToUpdateWith);
    }

    private void closeResource(final DimResource resourceToClose) {
        // The entry is removed before the end date is written, so a failing update leaves no
        // cached copy of the old row.
        cache.remove(resourceToClose.getBranchOriginId(), resourceToClose.getOriginId());
        dimResourceDAO.updateEndDate(resourceToClose, getCurrentTime());
    }

    private DimResource createNewResourceAndCloseOld(DimResource resourceToCreate) {
        // The start date is set on the caller's object, which is then inserted.
        resourceToCreate.setStartDate(getCurrentTime());
        DimResource persistedResource = dimResourceDAO.insert(resourceToCreate);
        // The cache keys come from the input object, not from the returned row.
        cache.store(resourceToCreate.getBranchOriginId(), resourceToCreate.getOriginId(), persistedResource);
        return persistedResource;
    }

    private DimResource getResource(final Integer resourceOriginId, final Long branchOriginId) {
        DimResource dimResource = cache.get(branchOriginId, resourceOriginId);
        if (dimResource != null) {
            log.debug("found cached resource for resource {}", resourceOriginId);
            return dimResource;
        }
        return loadResource(resourceOriginId, branchOriginId);
    }

    private DimResource loadResource(final Integer resourceOriginId, final Long branchOriginId) {
        log.debug("No cached resource found for resource {}, checking DB", resourceOriginId);
        DimResource dimResource = dimResourceDAO.getResource(resourceOriginId, branchOriginId);
        if (dimResource == null) {
            log.debug("No resource found for resource {} in DB", resourceOriginId);
        } else {
            // The keys are taken from the loaded row rather than from the method arguments.
            cache.store(dimResource.getBranchOriginId(), dimResource.getOriginId(), dimResource);
        }
        return dimResource;
    }

    protected void validateMandatoryFields(DimResource dimResource) {
        if (dimResource == null) {
            throwValidationError("DimResource must not be null");
        }
        if (dimResource.getBranchOriginId() == null) {
            throwValidationError("Resource branch origin id must be specified");
        }
        if (dimResource.getName() == null) {
            throwValidationError("Name must be specified");
        }
        if (dimResource.getOriginId() == null) {
            throwValidationError("Resource origin id must be specified");
        }
    }

    protected void throwValidationError(final String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * Clears the static cache, which affects every instance of this class.
     */
    protected void evictCache() {
        cache.clear();
    }
}
