/*
 * Declares the operations for reading a branch's work profiles, setting or clearing the work
 * profile of the logged-in user or of another user, choosing the next queue to call from, and
 * managing per-branch caches and called-visit history. Every lookup and state-changing method
 * declares QException, while resetCaches and the two history methods declare no checked exception.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;

public interface WorkProfileManager {
  public List<WorkProfileJpa> getWorkProfiles(Integer branchId) throws QException;

  /**
   * Looks a profile up by its orig id within a branch, unlike the single-argument overload, which
   * takes a work profile id.
   */
  public WorkProfileJpa getWorkProfile(Integer branchId, Integer workProfileOrigId)
      throws QException;

  public List<WorkProfileJpa> getWorkProfiles(Integer branchId, Integer queueOrigId)
      throws QException;

  public CfmResult setWorkProfile(EventTime eventTime, Integer branchId, String userName,
      Integer workProfileOrigId) throws QException;

  public CfmResult clearWorkProfile(EventTime eventTime, Integer branchId, String username)
      throws QException;


  public WorkProfileJpa getWorkProfile(Integer workProfileId) throws QException;

  public WorkProfileJpa getWorkProfile(Integer branchId, String userName) throws QException;

  public Queue selectQueue(Integer branchId, Integer workProfileId, Map<Integer, Queue> queues,
      SessionJpa session) throws QException;

  public WorkProfileJpa getTinyWorkProfile(Integer workProfileId) throws QException;

  /**
   * Same result shape as setWorkProfile, but the user is named explicitly instead of being the
   * branch's current session.
   */
  public CfmResult setWorkProfileForOtherUser(EventTime eventTime, Integer branchId, String userName,
      Integer workProfileOrigId) throws QException;

  public WorkProfileJpa getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId)
      throws QException;

  /**
   * Clears the cached work profiles of the branch.
   * 
   * @param branchId
   */
  public void resetCaches(Integer branchId);

  /**
   * The queue is given as a Queue object rather than an id.
   */
  public void addOneCalledVisitToHistory(Integer branchId, Integer workProfileId,
      Integer userId, Queue queueVisitWasCalledFrom);

  public void resetCalledVisitHistory(Integer branchId);



}
