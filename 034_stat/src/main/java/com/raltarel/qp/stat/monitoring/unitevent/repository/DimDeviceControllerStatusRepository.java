/*
 * Resolves device controller status records by status name, creating one when it is missing. It
 * also maps connection events and lifecycle actions onto the fixed names in the nested enum. A
 * lookup checks the name-keyed cache, then the DAO, and caches only hits. Creation repeats that
 * lookup while holding the instance lock before it inserts. The name helpers return enum constant
 * names, for example "REMOVED".
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.monitoring.unitevent.dao.DimDeviceControllerStatusDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerStatus;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDeviceControllerStatusRepository {

	private final Logger log = LoggerFactory.getLogger(getClass());

    private final EntityCache<String, DimDeviceControllerStatus> cache = new EntityCache<>();

    private DimDeviceControllerStatusDAO dimDeviceControllerStatusDAO;
    
    @Autowired
    public DimDeviceControllerStatusRepository(DimDeviceControllerStatusDAO dimDeviceControllerStatusDAO) {
        this.dimDeviceControllerStatusDAO = dimDeviceControllerStatusDAO;
    }
    
    /**
     * The argument's status text is the lookup key, so a null argument throws before any lookup. A
     * cache or database hit returns at once, and only a miss takes the lock in persist.
     */
    public DimDeviceControllerStatus getOrCreateDeviceControllerStatus(DimDeviceControllerStatus status) {
    	DimDeviceControllerStatus retStatus = getDeviceControllerStatus(status.getStatus());
        if (retStatus == null) {
        	retStatus = persist(status);
        } else {
            log.debug("Using cached value for device controller status: {}", status.getStatus());
        }
        return retStatus;
    }

    /**
     * Synchronized on this instance and re-checked, so concurrent misses for the same status
     * insert it only once. The record returned by the DAO is the one that is cached.
     */
    private synchronized DimDeviceControllerStatus persist(DimDeviceControllerStatus status) {
    	String statusName = status.getStatus();
    	DimDeviceControllerStatus persisted = getDeviceControllerStatus(statusName);
        if (persisted == null) {
            persisted = dimDeviceControllerStatusDAO.insert(status);
            cache.store(statusName, persisted);
            log.debug("Created and cached entry for device event type: {}", status);
        }

        return persisted;
    }

    public DimDeviceControllerStatus getDeviceControllerStatus(String status) {
    	DimDeviceControllerStatus remStatus = cache.get(status);
        if (remStatus == null) {
            log.debug("No cached status found for [{}], checking DB", status);
            // The status name is the single query parameter. A null result is not cached, so a
            // later call for the same name queries again.
            remStatus = dimDeviceControllerStatusDAO.getSingleResult(new Object[]{status});
            if (remStatus == null) {
                log.debug("No status found for: {}", status);
            } else {
                cache.store(remStatus.getStatus(), remStatus);
            }
        } else {
            log.debug("Found status [{}] in cache.", status);
        }
        return remStatus;
    }
    
    /**
     * get the 'configured' status name for device controller in dim controller status table
     */
    public String getConfiguredStatusName() {
    	return DeviceControllerStatus.CONFIGURED.name();
    }
    
    /**
     * get the 'removed' status name for device controller in dim controller status table
     */
    public String getRemovedStatusName() {
    	return DeviceControllerStatus.REMOVED.name();
    }
    
    /**
     * get status name for a DeviceControllerConnectionEvent
     */
    public String getDeviceControllerStatusName(DeviceControllerConnectionEvent deviceControllerEvent) {
    	// Matches on the event type's constant name. CONNECT gives "CONNECTED", DISCONNECT gives
    	// "DISCONNECTED", and any other type gives null, which callers must handle.
    	switch (deviceControllerEvent.getEventType().name()) {
		case "CONNECT":
			return DeviceControllerStatus.CONNECTED.name();
		case "DISCONNECT":
			return DeviceControllerStatus.DISCONNECTED.name();
		default:
			return null;
		}
    }

	/**
	 * Each constant's name() is the status string that the helpers above return.
	 */
	public enum DeviceControllerStatus {
    	CONNECTED,
    	DISCONNECTED,
    	CONFIGURED,
    	REMOVED
    }
    
    /**
     * Drops every cached status; each name is then read from the DAO on its next lookup.
     */
    public void evictCache() {
        cache.clear();
    }

}
