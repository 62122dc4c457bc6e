/*
 * Reads work profiles through JPA, either directly or through a branch's workProfiles collection,
 * and turns any RuntimeException from the persistence layer into a QException via QExceptionUtil.
 * The entity manager arrives through setEntityManager from the qp_agent persistence unit, so it
 * must be set before any query runs. Some lookups detach their results, some force lazy
 * collections to load while the entities are still managed, and getTinyWorkProfile returns a new
 * object holding only id, origId and name. Single-result lookups report a missing row with a coded
 * QException carrying the query arguments.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class WorkProfileJpaDao extends JpaDao<WorkProfileJpa> implements WorkProfileDao {
   @Override
   public List<WorkProfileJpa> findByName(String name) throws QException {
      try {
         // Exact match on name, so several profiles sharing a name all come back; no match gives
         // an empty list.
         String strQuery = "SELECT d FROM WorkProfileJpa d WHERE d.name = :name";
         Query query = getEntityManager().createQuery(strQuery);
         query.setParameter("name", name);
         return query.getResultList();
      } catch (NoResultException e) {
         return null;
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @Override
   public List<WorkProfileJpa> findByBranch(Integer branchId) throws QException {
      try {
         // Walks from the branch to its linked profiles and sorts them by name; a branch with no
         // links, or an unknown branch id, yields an empty list.
         String strQuery = "SELECT wp FROM BranchJpa b JOIN b.workProfiles wp WHERE b.id = :branchId ORDER BY wp.name";
         Query query = getEntityManager().createQuery(strQuery);
         query.setParameter("branchId", branchId);
         List<WorkProfileJpa> result = query.getResultList();

         return result;
      } catch (NoResultException e) {
         return null;
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @Override
   public List<WorkProfileJpa> findShallowWorkProfilesByBranch(Integer branchId) throws QException {
      // Reuses the branch query, then detaches each entity, so later changes to the returned
      // objects are no longer tracked by this entity manager.
      List<WorkProfileJpa> workProfiles = findByBranch(branchId);
      detachWorkProfiles(workProfiles);
      return workProfiles;
   }

   @Override
   public List<WorkProfileJpa> findShallowWorkProfilesByBranchAndQueue(Integer branchId, Integer queueOrigId) throws QException {
      try {
         // Each work profile is returned once, however many calling-rule and queue-template
         // paths reach the queue. Results are detached before returning.
         String strQuery = "SELECT DISTINCT wp FROM BranchJpa b JOIN b.workProfiles wp JOIN wp.callingRules cr JOIN cr.callingRuleToQueueTemplates crtqt JOIN crtqt.queueTemplate qt WHERE b.id = :branchId AND qt.origId = :queueOrigId ORDER BY wp.name";
         Query query = getEntityManager().createQuery(strQuery);
         query.setParameter("branchId", branchId);
         query.setParameter("queueOrigId", queueOrigId);
         List<WorkProfileJpa> result = query.getResultList();
         // Detached only after the list is fully read, so the DISTINCT and ORDER BY results are
         // kept as they are.
         detachWorkProfiles(result);

         return result;
      } catch (NoResultException e) {
         return null;
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<Integer> findUnusedWorkProfiles() throws QException {
      try {
         // Native SQL on the table names: selects ids of profiles that have no row in the
         // branch-to-profile link table.
         String strQuery = "select wp.id from cfm_work_profile wp WHERE wp.id NOT IN (SELECT work_profile_id from cfm_branch_work_profile)";
         Query query = getEntityManager().createNativeQuery(strQuery);
         // The numeric type of a native id column depends on the driver, so it is read as Number
         // and narrowed; a Long or BigDecimal 42 becomes Integer 42.
         List<Number> result = query.getResultList();
         if (result == null) {
            return null;
         }
         List<Integer> workProfileIds = new ArrayList<Integer>();
         for (Number id : result) {
            workProfileIds.add(id.intValue());
         }
         return workProfileIds;
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @Override
   public WorkProfileJpa findByBranchAndOrigId(Integer branchId, Integer origId) throws QException {
      try {
         String queryString = "SELECT wp FROM BranchJpa b JOIN b.workProfiles wp WHERE b.id = :branchId AND wp.origId = :origId";
         TypedQuery<WorkProfileJpa> query = getEntityManager().createQuery(queryString, WorkProfileJpa.class);
         query.setParameter("branchId", branchId);
         query.setParameter("origId", origId);
         // More than one match makes getSingleResult throw NonUniqueResultException, a
         // RuntimeException, which is wrapped below rather than reported as E8048.
         return query.getSingleResult();
      } catch (NoResultException e) {
         // Both arguments are stringified into the error parameters, e.g. branch 3 and origId 17
         // give ["3", "17"].
         throw new QException(QExceptionCode.E8048, new String[] {branchId.toString(), origId.toString()});
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   /**
    * Container injection point; the entityManager field it sets is the one getEntityManager serves
    * to every query here.
    */
   @PersistenceContext(unitName = "qp_agent")
   public void setEntityManager(EntityManager em) {
      entityManager = em;
   }

   @Override
   public WorkProfileJpa getTinyWorkProfile(Integer workProfileId) throws QException {
      try {
         String queryString = "SELECT wp FROM WorkProfileJpa wp WHERE wp.id = :workProfileId";
         TypedQuery<WorkProfileJpa> query = getEntityManager().createQuery(queryString, WorkProfileJpa.class);
         query.setParameter("workProfileId", workProfileId);

         WorkProfileJpa wp = query.getSingleResult();

         // Copies only id, origId and name into a fresh, unmanaged instance, so the caller gets no
         // associations and nothing tied to the persistence context.
         WorkProfileJpa workProfile = new WorkProfileJpa();
         workProfile.setId(wp.getId());
         workProfile.setOrigId(wp.getOrigId());
         workProfile.setName(wp.getName());
         return workProfile;
      } catch (NoResultException e) {
         // A missing id is reported with E8034 and the id as its only parameter.
         throw new QException(QExceptionCode.E8034, new String[] {workProfileId.toString()});
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @Override
   public List<WorkProfileJpa> findByBranchWithCallingRules(Integer branchId) throws QException {
      try {
         String strQuery = "SELECT wp FROM BranchJpa b JOIN b.workProfiles wp WHERE b.id = :branchId ORDER BY wp.name";
         Query query = getEntityManager().createQuery(strQuery);
         query.setParameter("branchId", branchId);
         List<WorkProfileJpa> result = query.getResultList();
         // Touching size() on each calling rule's queue-template links makes them load while the
         // list is still managed.
         for (WorkProfileJpa wp : result) {
            for (CallingRuleJpa cr : wp.getCallingRules()) {
               // initializes the lazy collection
               cr.getCallingRuleToQueueTemplates().size();
            }
         }
         return result;
      } catch (NoResultException e) {
         return null;
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @Override
   public WorkProfileJpa getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId) throws QException {
      try {
         String strQuery = "SELECT wp FROM BranchJpa b JOIN b.workProfiles wp WHERE b.id = :branchId AND wp.origId = :workProfileOrigId";
         TypedQuery<WorkProfileJpa> query = getEntityManager().createQuery(strQuery, WorkProfileJpa.class);
         query.setParameter("branchId", branchId);
         query.setParameter("workProfileOrigId", workProfileOrigId);
         WorkProfileJpa result = query.getSingleResult();

         // Loads each calling rule's queue-template links, its conditions and each condition's
         // parameter list while the result is still managed, so the whole configuration is filled
         // in before it is returned.
         for (CallingRuleJpa callingRule : result.getCallingRules()) {
            callingRule.getCallingRuleToQueueTemplates().size();
            for (CallingRuleConditionJpa callingRuleCondition : callingRule.getConditions()) {
               callingRuleCondition.getCallingRule();
               callingRuleCondition.getParameterList().size();
            }
         }
         return result;
      } catch (NoResultException e) {
         // Same error code and parameters as findByBranchAndOrigId, since both look up a profile
         // by branch id and origId.
         throw new QException(QExceptionCode.E8048, new String[] {branchId.toString(), workProfileOrigId.toString()});
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   /**
    * Null-tolerant so callers may pass a query result straight through.
    */
   private void detachWorkProfiles(List<WorkProfileJpa> workProfiles) {
      if (workProfiles != null) {
         for (WorkProfileJpa workProfile : workProfiles) {
            getEntityManager().detach(workProfile);
         }
      }
   }
}
