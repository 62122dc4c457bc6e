/*
 * Maps branch prefixes to branch ids and back in two static maps shared by every instance. Writes
 * and clears lock on the prefix-to-id map so that both maps change together. contains and get read
 * without that lock.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class keeps track of branch and unit or branch and device prefix values and the corresponding branch id.
 */
public class BranchPrefixCache {

	/**
	 * ConcurrentHashMap rejects null keys and values, so put throws on a null prefix or branchId.
	 */
	static Map<String, Integer> branchPrefixToIdCache = new ConcurrentHashMap<String, Integer>();
	static Map<Integer, String> branchIdToPrefixCache = new ConcurrentHashMap<Integer, String>();

	public boolean contains(String prefix) {
		return branchPrefixToIdCache.containsKey(prefix);
	}

	public Integer get(String prefix) {
		return branchPrefixToIdCache.get(prefix);
	}

	/**
	 * After put("A", 5) and then put("B", 5), both "A" and "B" map to 5, but 5 maps only to "B",
	 * so clearBranchEntry(5) leaves "A" in place.
	 */
	public void put(String prefix, Integer branchId) {
		synchronized (branchPrefixToIdCache) {
			branchPrefixToIdCache.put(prefix, branchId);
			branchIdToPrefixCache.put(branchId, prefix);
		}
	}

	public void clearBranchEntry(Integer branchId) {
		synchronized (branchPrefixToIdCache) {
			if (cacheEntryExistsForBranch(branchId)) {
				evictBranchFromCache(branchId);
			}
		}


	}

	/**
	 * The caller must hold the lock, because the two removals are not atomic on their own.
	 */
	private void evictBranchFromCache(Integer branchId) {
		String branchPrefix = branchIdToPrefixCache.get(branchId);
		branchPrefixToIdCache.remove(branchPrefix);
		branchIdToPrefixCache.remove(branchId);
	}

	private boolean cacheEntryExistsForBranch(Integer branchId) {
		return branchIdToPrefixCache.containsKey(branchId)
				&& branchIdToPrefixCache.get(branchId) != null;
	}

	public void clear() {
		synchronized (branchPrefixToIdCache) {
			branchPrefixToIdCache.clear();
			branchIdToPrefixCache.clear();
		}

	}

}
