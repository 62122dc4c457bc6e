package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class keeps track of branch and unit or branch and device id-based values, grouped in one map per branch.
 */

public class BranchUnitDeviceCache {

	static final int DEFAULT_BRANCH_SIZE = 100;
	// Initial capacity of the map for each branch. The number of devices per branch is not bounded,
	// but it is a small number in most setups and the size can be adjusted here
	static final int DEFAULT_DEVICES_PER_BRANCH = 20;
	final int branchSize;
	final int unitAndDevicesPerBranch;
	/**
	 * The outer map is keyed by the branch id that CommonUtil.getBranchId derives from an entry
	 * id. Each inner map holds that branch's entries, keyed by the full id.
	 */
	Map<Integer, Map<Long, Object>> cache;
	
	BranchUnitDeviceCache() {
		this(DEFAULT_BRANCH_SIZE, DEFAULT_DEVICES_PER_BRANCH);
	}
	
	/**
	 * Both sizes are only initial HashMap capacities, and the maps grow beyond them.
	 */
	BranchUnitDeviceCache(int branchSize, int unitAndDevicesPerBranch) {
		this.branchSize = branchSize;
		this.unitAndDevicesPerBranch = unitAndDevicesPerBranch;
		cache = new HashMap<Integer, Map<Long,Object>>(this.branchSize);
	}
	
	
	Object put(Long id, Object entry) {
		Integer branchId = CommonUtil.getBranchId(id);
		Map<Long, Object> branchCache = initializeAndGetBranchCache(branchId);
		return branchCache.put(id, entry);
	}

	/**
	 * Reads under the lock first, then initializeBranchCache checks again under it, so two
	 * threads cannot install two maps for one branch.
	 */
	private Map<Long, Object> initializeAndGetBranchCache(Integer branchId) {
		Map<Long, Object> unitDeviceCache;
		synchronized (cache) {
			unitDeviceCache = cache.get(branchId);
		}
		if (entryNotInCache(unitDeviceCache)) {
			unitDeviceCache = initializeBranchCache(branchId);
		}
		return unitDeviceCache;
	}

	private boolean entryNotInCache(Map<Long, Object> unitDeviceCache) {
		return unitDeviceCache == null;
	}

	private Map<Long, Object> initializeBranchCache(Integer branchId) {
		synchronized (cache) {
			Map<Long, Object> unitDeviceCache = cache.get(branchId);
			if (entryNotInCache(unitDeviceCache)) {
				unitDeviceCache = Collections.synchronizedMap(new HashMap<Long, Object>(unitAndDevicesPerBranch));
				cache.put(branchId, unitDeviceCache);
			}
			return unitDeviceCache;
		}
	}
	
	Object get(Long id) {
		Integer branchId = CommonUtil.getBranchId(id);
		// get and remove also create an empty map for the branch when none exists yet.
		Map unitDeviceCache = initializeAndGetBranchCache(branchId);
		return unitDeviceCache.get(id);
	}
	
	/**
	 * A null branch id clears every branch. Otherwise the branch map is emptied but stays in the
	 * outer map.
	 */
	void evictCacheForBranch(Integer branchId) {
		synchronized (cache) {
			if (branchId == null) {
				cache.clear();
			} else {
				Map unitDeviceCache = cache.get(branchId);
				if (unitDeviceCache != null) {
					unitDeviceCache.clear();
				}
			}
		}
	}

	public void remove(Long id) {
		Integer branchId = CommonUtil.getBranchId(id);
		Map unitDeviceCache = initializeAndGetBranchCache(branchId);
		unitDeviceCache.remove(id);
	}

	public void clearAllCaches() {
		synchronized (cache) {
			cache.clear();
		}

	}



}
