/*
 * Maps an appointment event type name to its persisted dimension row, creating the row the first
 * time a name is seen. Lookups go through an in-memory cache keyed by name, then fall back to the
 * DAO, and any row found is cached. Creation runs under the instance lock and repeats the lookup
 * before inserting, so callers racing on the same new name through this instance cause one insert.
 * evictCache drops one name so that its next lookup reads the DB again.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.DimAppointmentEventTypeDao;
import com.raltarel.qp.stat.journey.dto.DimAppointmentEventType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for updating/maintaining appointment event type dimension entries
 */
@Component
public class DimAppointmentEventTypeRepository {
    private static final Logger log = LoggerFactory.getLogger(DimAppointmentEventTypeRepository.class);


    /**
     * Keyed by event type name. Entries arrive from a DB load or an insert, and leave only through
     * evictCache.
     */
    private final EntityCache<String, DimAppointmentEventType> cache = new EntityCache<String, DimAppointmentEventType>();
    private DimAppointmentEventTypeDao dimAppointmentEventTypeDao;

    @Autowired
    public DimAppointmentEventTypeRepository(final DimAppointmentEventTypeDao dimAppointmentEventTypeDao) {
        this.dimAppointmentEventTypeDao = dimAppointmentEventTypeDao;
    }

    /**
     * Method to create new event type if no existing event type name exist
     * Event type names are unique
     *
     * @param appointmentEventType
     * @return persisted DimAppointmentEventType
     */
    public DimAppointmentEventType getOrCreateDimAppointmentEventType(DimAppointmentEventType appointmentEventType) {
        // A null argument, or a name that is null, empty or whitespace only, throws
        // IllegalArgumentException before any cache or DB access.
        validateAppointmentType(appointmentEventType);

        // Fast path without the lock: a hit in the cache or the DB returns here and never reaches
        // the synchronized persist.
        DimAppointmentEventType persisted = getAppointmentEventType(appointmentEventType.getName());
        if (persisted == null) {
            persisted = persist(appointmentEventType);
        }
        return persisted;
    }

    /**
     * Synchronized on this repository, with the lookup repeated inside. If two threads both missed
     * for the same name, the second one finds the row the first one cached and does not insert
     * again.
     */
    private synchronized DimAppointmentEventType persist(DimAppointmentEventType appointmentEventType) {
        String appointmentEventTypeName = appointmentEventType.getName();
        DimAppointmentEventType persisted = getAppointmentEventType(appointmentEventTypeName);
        if (persisted == null) {
            persisted = dimAppointmentEventTypeDao.insert(appointmentEventType);
            // Cached under the caller's name, so the next call for that name returns this row
            // without reading the DB.
            cache.store(appointmentEventTypeName, persisted);
            log.debug("Created and cached entry for jiql version: {}", appointmentEventType);
        }
        return persisted;
    }

    /**
     * Searches for existing DimAppointmentEventType entity by event name
     * in the cache first and if no entry found checks the DB
     *
     * @param eventName
     * @return existing DimAppointmentEventType or null
     */
    public DimAppointmentEventType getAppointmentEventType(String eventName) {
        // A null result means neither the cache nor the DB holds the name. Nothing is cached for
        // such a miss, so each later miss queries the DB again.
        DimAppointmentEventType appointmentEventType = cache.get(eventName);
        if (appointmentEventType == null) {
            log.debug("No cached appointment event type found for [{}], checking DB", eventName);
            appointmentEventType = dimAppointmentEventTypeDao.getSingleResult(eventName);
            if (appointmentEventType == null) {
                log.debug("No appointment event type found for [{}] in DB", eventName);
            } else {
                cache.store(eventName, appointmentEventType);
            }
        } else {
            log.debug("Found appointment event type [{}] in cache", appointmentEventType);
        }

        return appointmentEventType;
    }

    /**
     * Only the cache entry is removed; the DB row stays and is reloaded on the next lookup of that
     * name.
     */
    public void evictCache(final String eventName) {
        cache.remove(eventName);
    }

    private void validateAppointmentType(DimAppointmentEventType appointmentEventType) {
        if (appointmentEventType == null) {
            throw new IllegalArgumentException("event type must not be null");
        }
        if (StringUtils.isBlank(appointmentEventType.getName())) {
            throw new IllegalArgumentException("event type name must not be null or empty");
        }
    }

}
