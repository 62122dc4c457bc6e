/*
 * Declares persistence operations for presentation points within a branch: a bulk delete, lookups
 * by orig id, logic id or device type, and lookups through links to queues and service points.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface PresentationPointDao extends Dao<PresentationPointJpa> {
  
  void deletePresentationPoints(Integer branchId) throws QException;
  
  /**
   * The three link-based lookups declare no QException, unlike the other methods.
   */
  List<PresentationPointJpa> findPresentationPointsForQueueAndBranch(Integer branchId, Long queueId);

  List<PresentationPointJpa> findPresentationPointsForQueueAndServicePointAndBranch(Integer branchId, Long servicePointId, Long queueId);

  List<PresentationPointJpa> getPresentationPoints(Integer branchId) throws QException;

  List<PresentationPointJpa> findByBranchAndOrigId(Integer branchId, Integer origId) throws QException;
  
  PresentationPointJpa findByBranchOrigIdAndLogicId(Integer branchId, Integer origId, Integer logicId) throws QException;

  List<PresentationPointJpa> getPresentationPointsByDeviceCode(Integer branchId, String deviceType) throws QException;
  
  List<PresentationPointJpa> findPresentationPointsForServicePoint(Integer branchId, Long servicePointId);
}
