/*
 * Runs JPQL and native SQL queries against the qp_agent persistence unit to find outcome entities,
 * reaching them directly, through a service's outcomes, or through a branch's services and their
 * delivered services. Each method builds its query, binds named parameters and turns any
 * RuntimeException into a QException through QExceptionUtil; some lookups catch NoResultException
 * and return null instead. The entity manager must be injected through setEntityManager before any
 * query runs. Two query strings are built lazily into static fields, and one list lookup is sorted
 * by name in place.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

public class OutcomeJpaDao extends JpaDao<OutcomeJpa> implements OutcomeDao {

    
  public OutcomeJpaDao() {
    super();
  }
  
  /**
   * Expects at most one outcome per name and code. No match returns null, while several matches
   * raise NonUniqueResultException, which is wrapped into a QException.
   */
  @Override
  public OutcomeJpa findByNameAndCode(String name, Integer code) throws QException {
    try {
      String queryString = "SELECT o FROM OutcomeJpa o WHERE  o.name = :name AND o.code = :code ";
      Query query = getEntityManager().createQuery(queryString);
      query.setParameter("name", name);
      query.setParameter("code", code);

      return (OutcomeJpa) query.getSingleResult();
    }
    catch (NoResultException rte) {
      return null;
    }
    catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }
  
  /**
   * Selects the outcomes collection of the delivered service with this id, so the list holds that
   * delivered service's outcomes; the result is an unchecked raw list.
   */
  @Override
  public List<OutcomeJpa> findByDeliveredService(Integer id) throws QException {
    try {
      String queryString = "SELECT ds.outcomes FROM DeliveredServiceJpa ds WHERE  ds.id = :id ";
      Query query = getEntityManager().createQuery(queryString);
      query.setParameter("id", id);

      return query.getResultList();
    }
    catch (NoResultException rte) {
      return null;
    }
    catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * Walks branch, service, delivered service and outcome, matching both services by orig id rather
   * than by id, then sorts the outcomes by name before returning them.
   */
  @Override
  public List<OutcomeJpa> findByBranchAndDeliveredServiceOrigId(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId) throws QException {
    try {
      String queryString = "SELECT o "
          + "FROM BranchJpa b JOIN b.services s JOIN s.deliveredServices ds JOIN ds.outcomes o "
          + "WHERE b.id = :branchId "
          + "AND s.origId = :serviceOrigId "
          + "AND ds.origId = :deliveredServiceOrigId";
      TypedQuery<OutcomeJpa> query = getEntityManager().createQuery(queryString, OutcomeJpa.class);
      query.setParameter("branchId", branchId);
      query.setParameter("serviceOrigId", serviceOrigId);
      query.setParameter("deliveredServiceOrigId", deliveredServiceOrigId);

      List<OutcomeJpa> result = (List)query.getResultList();
      sortOutcomeByName(result);
      return result;
    }
    catch (NoResultException rte) {
      return null;
    }
    catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }
  
  /**
   * Sorts the given list in place with String.compareTo on names, which is case-sensitive: "Zed"
   * comes before "alpha" because 'Z' is 90 and 'a' is 97. An outcome with a null name makes the
   * comparison throw NullPointerException, which the calling finder wraps into a QException.
   */
  public void sortOutcomeByName(List<OutcomeJpa> outcomes) {
    Collections.sort(outcomes, new Comparator<OutcomeJpa>() {
      @Override
      public int compare(OutcomeJpa o1, OutcomeJpa o2) {
        return o1.getName().compareTo(o2.getName());
      }

    });
  }
  
  /**
   * Matches the service by its id, unlike findByBranchAndService, which matches by orig id within
   * one branch.
   */
  @Override
  public List<OutcomeJpa> findByServiceId(Integer serviceId) throws QException {
    try {
      String queryString = "SELECT o " 
          + "FROM ServiceJpa s JOIN s.outcomes o "
          + "WHERE s.id = :serviceId ";
      TypedQuery<OutcomeJpa> query = getEntityManager().createQuery(queryString, OutcomeJpa.class);
      query.setParameter("serviceId", serviceId);

      return query.getResultList();
    }
    catch (NoResultException rte) {
      return null;
    }
    catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * Returns the outcomes attached to the branch's service with that orig id; an unknown branch or
   * service yields an empty list.
   */
  @Override
  public List<OutcomeJpa> findByBranchAndService(Integer branchId, Integer serviceOrigId) throws QException {
    try {
      String queryString = "SELECT o " 
          + "FROM BranchJpa b JOIN b.services s JOIN s.outcomes o "
          + "WHERE b.id = :branchId AND s.origId = :serviceOrigId ";
      TypedQuery<OutcomeJpa> query = getEntityManager().createQuery(queryString, OutcomeJpa.class);
      query.setParameter("branchId", branchId);
      query.setParameter("serviceOrigId", serviceOrigId);

      return query.getResultList();
    }
    catch (NoResultException rte) {
      return null;
    }
    catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * Needs exactly one outcome. No match or several matches raise a JPA exception that is wrapped
   * into a QException, because NoResultException is not caught here as it is in findByNameAndCode.
   */
  @Override
  public OutcomeJpa getOutcomeByBranchAndDeliveredServiceAndCode(Integer branchId, Integer serviceOrigId,
      Integer deliveredServiceId, Integer outcomeCode) throws QException {
    try {
      TypedQuery<OutcomeJpa> query = getEntityManager().createQuery(getOutcomeByBranchAndDeliveredServiceAndodeSql(), OutcomeJpa.class);
      query.setParameter("branchId", branchId);
      query.setParameter("deliveredServiceId", deliveredServiceId);
      query.setParameter("serviceOrigId", serviceOrigId);
      query.setParameter("outcomeCode", outcomeCode);
      
      OutcomeJpa outcome = query.getSingleResult();
      if (outcome == null) {
        throw new QException(QExceptionCode.E8018, new String[]{outcomeCode.toString(), branchId.toString(), deliveredServiceId.toString()});
      }
      return outcome;
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }
  
  /**
   * Builds the JPQL on first use and stores it in the static
   * GET_NAME_BY_DELVIERED_SERVICE_BRANCH_CODE, so later calls from any instance reuse the same
   * string.
   */
  private String getOutcomeByBranchAndDeliveredServiceAndodeSql() {
    if (GET_NAME_BY_DELVIERED_SERVICE_BRANCH_CODE == null) {
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT o ");
      sb.append("FROM BranchJpa b JOIN b.services s JOIN s.deliveredServices ds JOIN ds.outcomes o ");
      sb.append("WHERE b.id = :branchId ");
      sb.append("AND s.origId = :serviceOrigId ");
      sb.append("AND ds.id = :deliveredServiceId ");
      sb.append("AND o.code = :outcomeCode ");
      GET_NAME_BY_DELVIERED_SERVICE_BRANCH_CODE = sb.toString();
    }

    return GET_NAME_BY_DELVIERED_SERVICE_BRANCH_CODE;
  }

  /**
   * Fetches only the id, name and orig id of the outcome through native SQL over the outcome,
   * service-outcome and branch-service tables. It returns a new OutcomeJpa holding those values,
   * which the entity manager does not manage, so changes to it are not tracked.
   */
  @Override
  public OutcomeJpa getTinyOutcomeByBranchAndServiceAndCode(Integer branchId, Integer serviceId, Integer outcomeCode) throws QException {
    try {
      Query query = getEntityManager().createNativeQuery(getOutcomeByBranchAndServiceAndCodeSql());
      query.setParameter("branchId", branchId);
      query.setParameter("serviceId", serviceId);
      query.setParameter("outcomeCode", outcomeCode);
      // Declaring the three aliases as scalars with fixed Hibernate types makes each row come back
      // as an Object array in that order (Integer, String, Integer), which the unpacking below
      // relies on.
      query.unwrap(SQLQuery.class)
          .addScalar("outcomeid", IntegerType.INSTANCE)
          .addScalar("outcomename", StringType.INSTANCE)
          .addScalar("outcomeorigid", IntegerType.INSTANCE);
          
      
      // Zero or several matching rows make getSingleResult throw, and the exception ends up as a
      // QException.
      Object result = query.getSingleResult();
      if (result == null) {
        throw new QException(QExceptionCode.E8017, new String[]{outcomeCode.toString(), branchId.toString(), serviceId.toString() });
      }
      
      OutcomeJpa outcome = new OutcomeJpa();
      Object[] arr = (Object[])result; 
      outcome.setId(((Number)arr[0]).intValue());
      outcome.setName((String)arr[1]);
      // The code comes from the argument, since the query matched on it but did not select it.
      outcome.setCode(outcomeCode);
      // The orig_id column may be NULL; the orig id is then left unset on the returned outcome.
      if (arr[2] != null) {
        outcome.setOrigId(((Number)arr[2]).intValue());
      }
      
      return outcome;
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }    
  }
  
  private static String GET_NAME_BY_SERVICE_BRANCH_CODE = null;
  /**
   * Built lazily in the same way as the delivered service variant; the names here are SQL table
   * and column names, not entity names.
   */
  private String getOutcomeByBranchAndServiceAndCodeSql() {
    if (GET_NAME_BY_SERVICE_BRANCH_CODE == null) {
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT o.id as outcomeid, o.name as outcomename, o.orig_id as outcomeorigid ");
      sb.append("FROM cfm_outcome o, cfm_service_outcome so, cfm_branch_service bs ");
      sb.append("WHERE o.code = :outcomeCode ");
      sb.append("AND o.id = so.outcome_id ");
      sb.append("AND so.service_id = :serviceId ");
      sb.append("AND so.service_id = bs.service_id ");
      sb.append("AND bs.branch_id = :branchId ");
      GET_NAME_BY_SERVICE_BRANCH_CODE = sb.toString();
    }

    return GET_NAME_BY_SERVICE_BRANCH_CODE;
  }
  
  private static String GET_NAME_BY_DELVIERED_SERVICE_BRANCH_CODE = null;
  
  @Override
  public List<OutcomeJpa> getOutcomes(List<Integer> outcomeIdList) throws QException {
    try {
      String strQuery = "SELECT o FROM OutcomeJpa o WHERE o.id IN ( :outcomeIdList )";
      TypedQuery<OutcomeJpa> query = getEntityManager().createQuery(strQuery, OutcomeJpa.class);
      query.setParameter("outcomeIdList", outcomeIdList);
      return query.getResultList();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }

  
  /**
   * Lists each outcome id attached to some service of some branch, once each because of DISTINCT;
   * it reads the injected entityManager field directly.
   */
  @Override
  public List<Integer> getAllUsedServiceOutcomeIds() throws QException {
    try {
      String queryStr = "SELECT DISTINCT o.id "
          + "FROM BranchJpa b JOIN b.services s JOIN s.outcomes o";
      TypedQuery<Integer> q = entityManager.createQuery(queryStr, Integer.class);

      return q.getResultList();
    }
    catch (NoResultException nre) {
      return new ArrayList<>();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }

  /**
   * Works like getAllUsedServiceOutcomeIds but follows delivered services, so an outcome used only
   * on services is not listed here.
   */
  @Override
  public List<Integer> getAllUsedDeliveredServiceOutcomeIds() throws QException {
    try {
      String queryStr = "SELECT DISTINCT o.id "
          + "FROM BranchJpa b JOIN b.services s JOIN s.deliveredServices ds JOIN ds.outcomes o";
      TypedQuery<Integer> q = entityManager.createQuery(queryStr, Integer.class);

      return q.getResultList();
    }
    catch (NoResultException nre) {
      return new ArrayList<>();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }

  /**
   * The container injects the entity manager for the qp_agent unit here, and every query in this
   * class depends on it.
   */
  @PersistenceContext(unitName = "qp_agent")
  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  
}
