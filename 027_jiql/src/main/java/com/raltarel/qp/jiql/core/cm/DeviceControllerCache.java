/*
 * Keeps device controller records in memory, keyed by unit id, with lookup by unit and bulk
 * removal of every record that belongs to one branch.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceControllerCache {

	private Logger log = LoggerFactory.getLogger(getClass());

	// <unitId, controller>
	private Map<Long, DeviceControllerJpa> deviceControllerMap = new ConcurrentHashMap<Long, DeviceControllerJpa>();

	public void store(Long unitId, DeviceControllerJpa deviceController) {
		if (log.isDebugEnabled()) {
			log.debug("Caching DeviceController " + unitId);
		}

		deviceControllerMap.put(unitId, deviceController);
	}

	public DeviceControllerJpa get(Long unitId) {
		return deviceControllerMap.get(unitId);
	}

	public void clearCacheForBranch(Integer branchId) {
		Iterator<Map.Entry<Long, DeviceControllerJpa>> iter = deviceControllerMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, DeviceControllerJpa> entry = iter.next();
			// Records whose branch id is null are kept.
			if (entry.getValue() != null && entry.getValue().getBranchId() != null
					&& entry.getValue().getBranchId().equals(branchId)) {
				iter.remove();
			}
		}
	}

}
