/*
 * Keeps vertical message dimension rows current for a branch and message origin id, returning the
 * stored row or inserting a new one. getOrCreateVerticalMessage validates the input, checks a
 * static two-level cache keyed by branch origin id then origin id, and on a miss asks the DAO,
 * caching any row found. With no stored row the input is inserted with a start date of now and
 * cached. When the stored name differs from the incoming one, the old row is removed from the
 * cache and given an end date, and a fresh row is inserted. Cache eviction is offered both for one
 * branch key and for the whole cache.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimVerticalMessageDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimVerticalMessage;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimVerticalMessageRepository extends DimRepositoryBase {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Static, so every instance shares these entries; the first key is the branch origin id, the
     * second the message origin id.
     */
    private static final TwoLevelEntityCache<Integer, DimVerticalMessage> cache = new TwoLevelEntityCache<Integer, DimVerticalMessage>();

    private DimVerticalMessageDAO dimVerticalMessageDAO;

    @Autowired
    public void setDimVerticalMessageDAO(DimVerticalMessageDAO dimVerticalMessageDAO) {
        this.dimVerticalMessageDAO = dimVerticalMessageDAO;
    }


    /**
     * Name is the only compared field: stored "X" with incoming "Y" ends the "X" row and returns
     * the new "Y" row; equal names return the stored row as is.
     */
    public DimVerticalMessage getOrCreateVerticalMessage(DimVerticalMessage dimVerticalMessage) {
        // Runs before any lookup, because the lookup reads both ids from the input.
        validateMandatoryFields(dimVerticalMessage);

        DimVerticalMessage persistedVerticalMessage = getVerticalMessage(dimVerticalMessage);
        if (persistedVerticalMessage == null) {
            return createNewVerticalMessageAndCloseOld(dimVerticalMessage);
        }
        if (hasVerticalMessageChanged(persistedVerticalMessage, dimVerticalMessage)) {
            return createNewVerticalMessageAndCloseOld(persistedVerticalMessage, dimVerticalMessage);
        }
        return persistedVerticalMessage;
    }

    protected boolean hasVerticalMessageChanged(DimVerticalMessage savedVerticalMessage, DimVerticalMessage newVerticalMessage) {
        return valueHasChanged(savedVerticalMessage.getName(),newVerticalMessage.getName());
    }

    /**
     * Ending the old row first takes its end time before the new row's start time.
     */
    private DimVerticalMessage createNewVerticalMessageAndCloseOld(DimVerticalMessage verticalMessageToClose, DimVerticalMessage verticalMessageToUpdateWith) {
        closeVerticalMessage(verticalMessageToClose);
        return createNewVerticalMessageAndCloseOld(verticalMessageToUpdateWith);
    }

    private void closeVerticalMessage(DimVerticalMessage verticalMessageToClose) {
        // Removal precedes the end-date update; the insert that follows caches the replacement
        // under the same keys.
        cache.remove(verticalMessageToClose.getBranchOriginId(), verticalMessageToClose.getOriginId());
        dimVerticalMessageDAO.updateEndDate(verticalMessageToClose, getCurrentTime());
    }

    /**
     * Only inserts; the start date is set on the caller's object, and unlike the outcome
     * repository the cache keys come from the returned row.
     */
    private DimVerticalMessage createNewVerticalMessageAndCloseOld(DimVerticalMessage verticalMessageToCreate) {
        verticalMessageToCreate.setStartDate(getCurrentTime());
        DimVerticalMessage verticalMessage = dimVerticalMessageDAO.insert(verticalMessageToCreate);
        cache.store(verticalMessage.getBranchOriginId(), verticalMessage.getOriginId(), verticalMessage);
        return verticalMessage;
    }

    /**
     * Cache first, DAO only on a miss.
     */
    private DimVerticalMessage getVerticalMessage(DimVerticalMessage dimVerticalMessage) {
        DimVerticalMessage dimServicePoint = cache.get(dimVerticalMessage.getBranchOriginId(),dimVerticalMessage.getOriginId());
        if (dimServicePoint != null) {
            log.debug("found cached vertical message for vertical message {}", dimVerticalMessage.getOriginId());
            return dimServicePoint;
        }
        return loadVerticalMessage(dimVerticalMessage.getOriginId(), dimVerticalMessage.getBranchOriginId());
    }

    /**
     * A missing row is not cached, so each call for an unknown message queries the DAO until one
     * is inserted.
     */
    private DimVerticalMessage loadVerticalMessage(Integer verticalMessageOriginId, Long branchOriginId) {
        log.debug("No cached vertical message found for vertical message {}, checking DB", verticalMessageOriginId);
        DimVerticalMessage dimVerticalMessage = dimVerticalMessageDAO.getVerticalMessage(verticalMessageOriginId, branchOriginId);
        if (dimVerticalMessage == null) {
            log.debug("No vertical message found for vertical message {} in DB", verticalMessageOriginId);
        } else {
            cache.store(dimVerticalMessage.getBranchOriginId(), dimVerticalMessage.getOriginId(), dimVerticalMessage);
        }
        return dimVerticalMessage;
    }

    /**
     * Each failed check throws immediately, so only the first missing field is reported.
     */
    protected void validateMandatoryFields(DimVerticalMessage dimVerticalMessage) {
        if (dimVerticalMessage == null) {
            throwValidationError("DimVerticalMessage must not be null");
        }
        if (dimVerticalMessage.getBranchOriginId() == null) {
            throwValidationError("VerticalMessage branch origin id must be specified");
        }
        if (dimVerticalMessage.getName() == null) {
            throwValidationError("Name must be specified");
        }
        if(dimVerticalMessage.getOriginId() == null){
            throwValidationError("VerticalMessage origin id must be specified");
        }

    }

    protected void throwValidationError(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * The Integer is unboxed and widened to long for the branch key, so null throws
     * NullPointerException.
     */
    public void evictCache(Integer branchOriginId) {
        cache.clear((long)branchOriginId);
    }

    /**
     * Clears every branch at once, unlike the overload above.
     */
    protected void evictCache() {
        cache.clear();
    }
}
