/*
 * Finds queues through the service groups of a branch profile, where a queue is reached either as
 * a group's default queue or as the queue of one of its segmentations. Branch-profile lookups run
 * a default-queue query and, where needed, a segmentation query, then merge the results without
 * removing duplicates. Runtime failures become QException through QExceptionUtil, including the
 * NoResultException and NonUniqueResultException raised here for empty or ambiguous matches. The
 * container supplies the entity manager through setEntityManager.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * JPA implementation of the QueueDao.
 */
@Stateless
public class QueueJpaDao extends JpaDao<QueueJpa> implements QueueDao {
   
   @Override
   public QueueJpa getQueueByNameAndBranchProfile(String name, Integer branchProfileId) throws QException {
	  try {
	     // Selects the default queues with this name from the profile's service groups. The
	     // segmentation queues are added to this same list before uniqueness is checked.
	     TypedQuery<QueueJpa> findDefaultQueueQuery = entityManager.createQuery("SELECT sg.defaultQueue FROM " +
	        "ServiceGroupJpa sg WHERE sg.branchProfile.id = :branchProfileId AND sg.defaultQueue.name = :name", QueueJpa.class);
	     findDefaultQueueQuery.setParameter("name", name);
	     findDefaultQueueQuery.setParameter("branchProfileId", branchProfileId);

	     List<QueueJpa> queues = findDefaultQueueQuery.getResultList();

	     //Look for segmented queue 
	     TypedQuery<QueueJpa> findSegmentationQueueQuery =
	                     entityManager.createQuery(
	                          "SELECT seg.queue FROM ServiceGroupJpa sg LEFT JOIN sg.segmentations seg " +
	                             "WHERE sg.branchProfile.id = :branchProfileId AND seg.queue.name = :name", QueueJpa.class);
	     findSegmentationQueueQuery.setParameter("name", name);
	     findSegmentationQueueQuery.setParameter("branchProfileId", branchProfileId);
	     queues.addAll(findSegmentationQueueQuery.getResultList());
	     // Exactly one match across both queries is required. None raises NoResultException. A
	     // queue reached twice raises NonUniqueResultException, for example one that is the
	     // default of one group and a segmentation queue of another. The catch turns both into a
	     // QException.
	     if (queues.isEmpty()) {
	     	throw new NoResultException();
	     }
	     if (queues.size() > 1) {
	        throw new NonUniqueResultException();
	     }
	     return queues.get(0);
	  } catch (RuntimeException e) {
	     throw QExceptionUtil.createQException(e);
	  }
   }

   @Override
   public QueueJpa getQueueByNameAndType(String name, QueueType type) throws QException {
      try {
         // Looks the queue up directly by name and QueueType. An empty result raises
         // NoResultException, which is converted in the catch; otherwise the first element of the
         // list is returned.
         TypedQuery<QueueJpa> findQueueQuery = entityManager.createQuery(
                 "SELECT q FROM QueueJpa q WHERE q.name = :name AND q.type = :type", QueueJpa.class);
         findQueueQuery.setParameter("name", name);
         findQueueQuery.setParameter("type", type);
         
         List<QueueJpa> queues = findQueueQuery.getResultList();
         if (queues.isEmpty()) {
             throw new NoResultException();
         }
         if (queues.size() > 1) {
         }
         return queues.get(0);
      } catch (RuntimeException e) {
         throw QExceptionUtil.createQException(e);
      }
   }

   @Override
    public List<QueueJpa> findQueuesForBranchProfile(Integer branchProfileId) throws QException{
       try {
          // Lists every default queue of the profile's service groups and then appends every
          // segmentation queue, without removing duplicates. A profile with neither raises
          // NoResultException, which reaches the caller as a QException rather than an empty list.
          TypedQuery<QueueJpa> query = entityManager.createQuery("SELECT sg.defaultQueue FROM " +
                     "ServiceGroupJpa sg WHERE sg.branchProfile.id = :branchProfileId",
                     QueueJpa.class);
          query.setParameter("branchProfileId", branchProfileId);
          List<QueueJpa> queues = query.getResultList();

          //Look for segmented queues
          TypedQuery<QueueJpa> findSegmentationQueueQuery =
                       entityManager.createQuery(
                            "SELECT seg.queue FROM ServiceGroupJpa sg LEFT JOIN sg.segmentations seg " +
                               "WHERE sg.branchProfile.id = :branchProfileId", QueueJpa.class);
          findSegmentationQueueQuery.setParameter("branchProfileId", branchProfileId);
          queues.addAll(findSegmentationQueueQuery.getResultList());
          if (queues.isEmpty()) {
             throw new NoResultException();
          }
          return queues;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

   @Override
   public List<String> findQueuesForBranchProfile(Integer branchProfileId, int maxResult) throws QException{
      try {
         // Find default queues
         TypedQuery<String> defaultQueuesQuery = entityManager.createQuery("SELECT sg.defaultQueue.name FROM ServiceGroupJpa sg " +
                  "WHERE sg.branchProfile.id = :branchProfileId ORDER BY sg.defaultQueue.name", String.class);
         defaultQueuesQuery.setParameter("branchProfileId", branchProfileId);
         // Default names come sorted and capped at maxResult, so segmentation names are fetched
         // only to fill any remaining room.
         defaultQueuesQuery.setMaxResults(maxResult);
         List<String> queues = defaultQueuesQuery.getResultList();

         // If we did not find maxResult number of queues we need to find segmentation queues also.
         int leftToMaxResult = maxResult - queues.size();
         // Example: maxResult 10 with 7 default names leaves 3, so at most 3 unsorted segmentation
         // names follow the sorted defaults. With 10 or more defaults, the second query never
         // runs.
         if (leftToMaxResult > 0) {
            // Find segmentation queues
            TypedQuery<String> segmentationQueuesQuery = 
                     entityManager.createQuery("SELECT seg.queue.name FROM ServiceGroupJpa sg LEFT JOIN sg.segmentations seg " +
                              "WHERE sg.branchProfile.id = :branchProfileId", String.class);
            segmentationQueuesQuery.setParameter("branchProfileId", branchProfileId);
            segmentationQueuesQuery.setMaxResults(leftToMaxResult);
            queues.addAll(segmentationQueuesQuery.getResultList());
         }
         return queues;

       } catch (RuntimeException e) {
           throw QExceptionUtil.createQException(e);
       }
   }
   
   @Override
   public int countQueuesForBranchProfile(Integer branchProfileId) throws QException {
      try {
         // The total is the sum of two row counts: one per service group with a default queue, and
         // one per segmentation with a queue. This matches the rows findQueuesForBranchProfile
         // lists, so a queue used by several groups is counted each time.
         int count = 0;
         // Find number of default queues
         TypedQuery<Number> defaultQueuesQuery = entityManager.createQuery("SELECT count(sg.defaultQueue.id) FROM ServiceGroupJpa sg " +
                  "WHERE sg.branchProfile.id = :branchProfileId", Number.class);
         defaultQueuesQuery.setParameter("branchProfileId", branchProfileId);
         Number defaultQueues = defaultQueuesQuery.getSingleResult();
         count += defaultQueues.intValue();

         // Find number of segmentation queues
         TypedQuery<Number> segmentationQueuesQuery = 
                  entityManager.createQuery("SELECT count(seg.queue.id) FROM ServiceGroupJpa sg LEFT JOIN sg.segmentations seg " +
                           "WHERE sg.branchProfile.id = :branchProfileId", Number.class);
         segmentationQueuesQuery.setParameter("branchProfileId", branchProfileId);
         Number segmentationQueues = segmentationQueuesQuery.getSingleResult();
         count += segmentationQueues.intValue();

         return count;
       } catch (RuntimeException e) {
           throw QExceptionUtil.createQException(e);
       }
   }

   /**
    * The container injects the qp_central persistence context here, and every query in this class
    * uses it.
    */
   @PersistenceContext(unitName = "qp_central")
   public void setEntityManager(EntityManager entityManager) {
      this.entityManager = entityManager;
   }

	@Override
	public QueueJpa getQueueByNameAndBranchProfile(String branchProfileName, String queueName) throws QException {
		 // Stays null when the default-queue lookup finds nothing, and that null is what triggers
		 // the segmentation lookup below.
		 QueueJpa queue = null;
		 
		 // Only NoResultException is caught around this lookup, so a missing default queue falls
		 // through to the segmentation lookup instead of failing.
		 try {
		     String queryStr = "SELECT sg.defaultQueue FROM " +
		        "ServiceGroupJpa sg WHERE sg.branchProfile.name = :branchProfileName AND sg.defaultQueue.name = :queueName";
		     TypedQuery<QueueJpa> query = entityManager.createQuery(queryStr, QueueJpa.class);
		     query.setParameter("branchProfileName", branchProfileName);
		     query.setParameter("queueName", queueName);
		     queue = query.getSingleResult(); 
		 } catch (NoResultException e) {		 
		 }

		 try {
		     // The segmentation lookup also uses getSingleResult. If neither lookup finds the
		     // queue, its NoResultException becomes a QException, and several matching
		     // segmentations raise NonUniqueResultException, which is converted the same way.
		     if (queue == null) {
			     String queryStr = "SELECT seg.queue FROM ServiceGroupJpa sg " +
			    		 "LEFT JOIN sg.segmentations seg " +
			    		 "WHERE sg.branchProfile.name = :branchProfileName " +
			    		 "AND seg.queue.name = :queueName";
			     TypedQuery<QueueJpa> findSegmentationQueueQuery = entityManager.createQuery(queryStr, QueueJpa.class);
			     findSegmentationQueueQuery.setParameter("branchProfileName", branchProfileName);
			     findSegmentationQueueQuery.setParameter("queueName", queueName);
			     queue = findSegmentationQueueQuery.getSingleResult(); 
		     }
		     return queue;
		 } catch (RuntimeException e) {
			 throw QExceptionUtil.createQException(e);
		 }	
	}
}
