/*
 * Caches each branch's time-zone ID string, loading it once through BranchDao.getTimeFromBranch
 * and keeping it until evictCache removes that branch. Loading and eviction are synchronized on
 * this instance, but the final map read in getBranchTimeZone is not.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BranchTimeZoneCache {

  private BranchDao branchDao;

  private Map<Integer, String> branchToTimeZoneCache = new HashMap<Integer, String>();

  public String getBranchTimeZone(Integer branchId) throws QException {
    initBranchTimeZoneCache(branchId);
    return branchToTimeZoneCache.get(branchId);
  }

  /**
   * The presence check and the put run under one lock, so concurrent first calls for a branch
   * reach the DAO once.
   */
  private synchronized void initBranchTimeZoneCache(Integer branchId) throws QException {
    if (isNotTimeZoneInitializedForBranch(branchId)) {
      TimeZone timeZone = branchDao.getTimeFromBranch(branchId);
      branchToTimeZoneCache.put(branchId, timeZone.getID());
    }
  }

  private boolean isNotTimeZoneInitializedForBranch(Integer branchId) {
    return !branchToTimeZoneCache.containsKey(branchId);
  }

  public synchronized void evictCache(Integer branchId) {
    branchToTimeZoneCache.remove(branchId);
  }

  @Autowired
  public void setBranchDao(BranchDao branchDao) {
    this.branchDao = branchDao;
  }
}
