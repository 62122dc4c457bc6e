/*
 * Queries and deletes PresentationPointJpa rows in the qp_agent persistence unit by branch, orig
 * id, logic id or device type, and through link entities that tie presentation points to queues
 * and service points. Methods that declare QException wrap every RuntimeException through
 * QExceptionUtil, while the three link-based finders let exceptions propagate unchanged. The
 * entity manager must be injected through setEntityManager first.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class PresentationPointJpaDao extends JpaDao<PresentationPointJpa> implements PresentationPointDao {
  
  public PresentationPointJpaDao() {
    
  }

  /**
   * Runs a bulk JPQL delete of every presentation point of the branch. It needs an active
   * transaction, and it runs in the database without touching entities already loaded in the
   * persistence context, which keep their state.
   */
  @Override
  public void deletePresentationPoints(Integer branchId) throws QException {

    try {
      String query = "DELETE FROM PresentationPointJpa e WHERE e.branch.id = :branchId";

      getEntityManager().createQuery(query).setParameter("branchId", branchId).executeUpdate();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
    
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<PresentationPointJpa> findPresentationPointsForQueueAndBranch(Integer branchId, Long queueId) {
    // Selects points whose id appears among the link rows for this branch and queue; because of
    // the IN subquery, a point linked twice still appears once.
    Query q = entityManager.createQuery("SELECT p from PresentationPointJpa p WHERE p.id IN (SELECT qtpp.presentationPointId "
                                        + "FROM QueueToPresentationPointJpa qtpp WHERE qtpp.branchId = :branchId and qtpp.queueId = :queueId)");
    q.setParameter("branchId", branchId);
    q.setParameter("queueId", queueId);
    return q.getResultList();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<PresentationPointJpa> findPresentationPointsForQueueAndServicePointAndBranch(Integer branchId, Long servicePointId, Long queueId) {
    // Both subqueries must hold, so the result is the intersection of points linked to the queue
    // and points linked to the service point; :branchId is bound once and used in both.
    Query q = entityManager.createQuery("SELECT p from PresentationPointJpa p WHERE p.id IN (SELECT qtpp.presentationPointId "
                                      + "FROM QueueToPresentationPointJpa qtpp WHERE qtpp.branchId = :branchId and qtpp.queueId = :queueId) AND p.id IN " 
                                      + "(SELECT sppp.presentationPointId FROM ServicePointToPresentationPointJpa sppp WHERE sppp.branchId = :branchId AND sppp.servicePointId = :servicePointId)");
    q.setParameter("branchId", branchId);
    q.setParameter("queueId", queueId);
    q.setParameter("servicePointId", servicePointId);
    return q.getResultList();
  }

  @Override
  public List<PresentationPointJpa> findPresentationPointsForServicePoint(Integer branchId, Long servicePointId) {
    // Follows the same pattern as the queue finder, but through the service point links.
    Query q = entityManager.createQuery("SELECT p from PresentationPointJpa p WHERE p.id IN (SELECT sptpp.presentationPointId " + 
                                        "FROM ServicePointToPresentationPointJpa sptpp WHERE sptpp.branchId = :branchId and sptpp.servicePointId = :servicePointId)");
    q.setParameter("branchId", branchId);
    q.setParameter("servicePointId", servicePointId);
    return q.getResultList();
  }

  @Override
  public List<PresentationPointJpa> getPresentationPoints(Integer branchId) throws QException {
    try {
      String queryString = "SELECT pp FROM PresentationPointJpa pp WHERE pp.branch.id = :branchId";
      TypedQuery<PresentationPointJpa> query = getEntityManager().createQuery(queryString, PresentationPointJpa.class);
      query.setParameter("branchId", branchId);

      return query.getResultList();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }

  /**
   * Returns every point of the branch with that orig id; findByBranchOrigIdAndLogicId adds the
   * logic id and expects a single row.
   */
  @Override
  public List<PresentationPointJpa> findByBranchAndOrigId(Integer branchId, Integer origId) throws QException {
    try {
      String queryString = "SELECT pp FROM PresentationPointJpa pp WHERE pp.branch.id = :branchId AND pp.origId = :origId";
      TypedQuery<PresentationPointJpa> query = getEntityManager().createQuery(queryString, PresentationPointJpa.class);
      query.setParameter("branchId", branchId);
      query.setParameter("origId", origId);
      
      return query.getResultList();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }
  
  @Override
  public PresentationPointJpa findByBranchOrigIdAndLogicId(Integer branchId, Integer origId, Integer logicId) throws QException {
    try {
      String queryString = "SELECT pp FROM PresentationPointJpa pp WHERE pp.branch.id = :branchId AND pp.origId = :origId AND pp.logicId = :logicId";
      TypedQuery<PresentationPointJpa> query = getEntityManager().createQuery(queryString, PresentationPointJpa.class);
      query.setParameter("branchId", branchId);
      query.setParameter("origId", origId);
      query.setParameter("logicId", logicId);
      // No match or several matches make getSingleResult throw, and the caller receives a
      // QException, not null.
      return query.getSingleResult();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }
  
  @Override
  public List<PresentationPointJpa> getPresentationPointsByDeviceCode(Integer branchId, String deviceType) throws QException {
    try {
     String queryStr = "SELECT pp FROM PresentationPointJpa pp WHERE pp.branch.id = :branchId AND pp.deviceTypes LIKE :deviceType";
     TypedQuery<PresentationPointJpa> query = getEntityManager().createQuery(queryStr, PresentationPointJpa.class);
     query.setParameter("branchId", branchId);
     // Wraps the value in % wildcards for a substring match: "TV" matches the device types
     // "TV,LED" and also "XTVY". A % or _ inside deviceType acts as a wildcard, and a null
     // deviceType becomes the pattern "%null%".
     query.setParameter("deviceType", "%" + deviceType + "%");
     return query.getResultList();
    }
    catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }
  

  /**
   * The container injects the entity manager for the qp_agent unit; the queries above read it
   * through the field or through getEntityManager.
   */
  @PersistenceContext(unitName = "qp_agent")
  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

}
