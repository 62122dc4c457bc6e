/*
 * Declares the lookups for outcome entities on top of the generic Dao. Single outcomes are found
 * by name and code, or by branch, service, delivered service and code. Outcome lists are reached
 * through a service or a delivered service, and the distinct ids of outcomes in use can be listed.
 * Every method reports failure as QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface OutcomeDao extends Dao<OutcomeJpa> {
  
  public OutcomeJpa findByNameAndCode(String name, Integer code) throws QException;
  
  public List<OutcomeJpa> findByDeliveredService(Integer id) throws QException;
  
  public List<OutcomeJpa> findByBranchAndDeliveredServiceOrigId(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId) throws QException;
  
  public List<OutcomeJpa> findByServiceId(Integer serviceId) throws QException;
  
  public List<OutcomeJpa> findByBranchAndService(Integer branchId, Integer serviceOrigId) throws QException;
  
  /**
   * The keys are mixed: the service is matched by its orig id, but the delivered service by its
   * id.
   */
  public OutcomeJpa getOutcomeByBranchAndDeliveredServiceAndCode(Integer branchId, Integer serviceOrigId, Integer deliveredServiceId, Integer outcomeCode) throws QException;
  
  public OutcomeJpa getTinyOutcomeByBranchAndServiceAndCode(Integer branchId, Integer serviceId, Integer outcomeCode) throws QException;

  public List<OutcomeJpa> getOutcomes(List<Integer> outcomeIdList) throws QException;

  public List<Integer> getAllUsedServiceOutcomeIds() throws QException;
  
  public List<Integer> getAllUsedDeliveredServiceOutcomeIds() throws QException;
}
