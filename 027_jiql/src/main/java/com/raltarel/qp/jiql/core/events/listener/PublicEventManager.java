/*
 * Listens for CFM events and republishes them as public events along two paths: an optional
 * asynchronous upload to Central through a thread pool, and a synchronous hand-off to the device
 * manager. The device path copies the event and makes sure it carries a branch id. It then
 * prefixes the name with PUBLIC. and sets the type to PUBLIC, and drops events whose branch cannot
 * be found. init sets the upload flag from a system parameter, so it must run after the parameter
 * cache is injected and before events arrive.
 */
package com.raltarel.qp.jiql.core.events.listener;

import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.util.EventFactory;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.CfmEvent;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class PublicEventManager implements EventListener {
	
    private static final Logger log = LoggerFactory.getLogger(PublicEventManager.class.getName());
    private ConnectionManager connectionManager;
    private DeviceManager deviceManager;
    private ThreadPoolTaskExecutor publicEventManagerThreadPool;
	private Boolean uploadEventsToCentral;
	private SystemParameterCache systemParameterCache;
	
	/**
	 * A failure reading the parameter, or a missing one (default false), leaves uploading off. A
	 * value given earlier through the setter is overwritten here.
	 */
	public void init() {
		try {
			boolean enabled = Boolean.parseBoolean(systemParameterCache.getSystemParameterValue("cfm.events.uploadToCentral", "false"));
			uploadEventsToCentral = enabled;
		} catch (Exception e) {
			log.warn("Could not determine policy for uploading CFM events to Central. Disabling for now.");
			uploadEventsToCentral = false; 
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Only CFM events are handled, and the Central upload is queued before the device manager
		// call; every other type is ignored.
		switch (event.getEventType()) {
			case CFM: 
				sendEventToCentral(event);
				sendEventToDeviceManager(event);
				break;
			default: break;
		}
	}

	private void sendEventToDeviceManager(Event event) {
		QPEvent copy = new QPEvent(event);
		// The copy is a plain QPEvent, so a CfmEvent's own branch id is carried over here.
		Integer cfmBranchId = event instanceof CfmEvent ? ((CfmEvent)event).getBranchId() : null;
		// The branch id is copied only when the copy has neither a branchId parameter nor a unit
		// id, so the filter's own lookups keep priority.
		if (cfmBranchId != null && copy.getParameter("branchId") == null && copy.getUnitId() == null) {
			copy.setParameter("branchId", cfmBranchId);
		}
		Event eventCopy = filterDeviceManagerEvent(copy);
		if (eventCopy != null) {
	        try {
	        	eventCopy = transformToPublicEvent(eventCopy);
				// A QException from the device manager is only logged at debug level and never
				// reaches the caller of handleEvent.
				deviceManager.handleEvent(eventCopy);
			} catch (QException e) {
				log.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * Changes CfmEvent and QPEvent instances in place and wraps any other event in a new QPEvent.
	 * For example, an event named X becomes PUBLIC.X with type PUBLIC.
	 */
	private Event transformToPublicEvent(Event event) {
		if(event instanceof CfmEvent) {
			((CfmEvent)event).setEventName("PUBLIC." + event.getEventName());
			((CfmEvent)event).setEventType(EventType.PUBLIC);
		} else if (event instanceof QPEvent) {
			((QPEvent)event).setEventName("PUBLIC." + event.getEventName());
			((QPEvent)event).setEventType(EventType.PUBLIC);
		} else {
			event = new QPEvent(event);
			((QPEvent)event).setEventName("PUBLIC." + event.getEventName());
			((QPEvent)event).setEventType(EventType.PUBLIC);
		}
		return event;
	}

	private Event filterDeviceManagerEvent(Event event) {
		return branchFilter(event);
	}

	/**
	 * Resolves the branch in this order: an existing branchId parameter, then the branch derived
	 * from the unit id, then a CfmEvent's own branch id. A null result means the event is dropped.
	 * A present parameter must hold an Integer, or the cast fails.
	 */
	private Event branchFilter(Event event) {
		Integer branchId = (Integer) event.getParameter("branchId");
		if(branchId != null) {
			return event;
		}
		
		Long unitId = event.getUnitId();
		if (unitId != null) {
			// Example: an event with unit id 42 and no branchId gets branchId set to
			// CommonUtil.getBranchId(42) and passes the filter.
			event.setParameter("branchId", CommonUtil.getBranchId(unitId));
			return event;
		}
		
		if (event instanceof CfmEvent) {
			branchId = ((CfmEvent)event).getBranchId();
			if(branchId != null) {
				event.setParameter("branchId", branchId);
				return event;
			}
		}
		
		if(log.isDebugEnabled()){
			log.debug("Branch filter of public event [{}] failed. Originating unitId and/or branchId not set.", event.getEventName());
		}
		return null;
	}
	
    /**
     * Sends a public copy of the event to Central asynchronously,
     * if uploading events to Central is enabled.
     */
    private void sendEventToCentral(Event event) {
    	// The flag is unboxed, so init or the setter must have set it before the first CFM event
    	// arrives.
    	if(uploadEventsToCentral) {
	       QPEvent evt = EventFactory.copy(event);
	       evt.setEventType(EventType.PUBLIC);
	       // The send runs on a pool thread, so this call returns without waiting for Central.
	       publicEventManagerThreadPool.execute(new SendEventToCentralTask(connectionManager, evt));
    	}
    }

	/**
	 * @param connectionManager the connectionManager to set
	 */
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * @param deviceManager the deviceManager to set
	 */
	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	/**
	 * Overrides the upload flag directly; a later init call replaces this value.
	 */
	public void setUploadEventsToCentralStr(Boolean uploadEventsToCentral) {
		this.uploadEventsToCentral = uploadEventsToCentral;
	}	
	
    /**
     * Sets the thread pool used for sending events to Central.
     * 
     * @param publicEventManagerThreadPool the thread pool to set
     */    
    public void setPublicEventManagerThreadPool(
			ThreadPoolTaskExecutor publicEventManagerThreadPool) {
    	this.publicEventManagerThreadPool = publicEventManagerThreadPool;
    }

    @Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}
}
