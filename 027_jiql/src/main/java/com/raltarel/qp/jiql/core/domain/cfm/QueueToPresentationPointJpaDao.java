/*
 * Reads and bulk-deletes queue-to-presentation-point rows with JPQL through the injected
 * EntityManager, turning runtime persistence errors into a QException via QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * JPA implementation of {@link QueueToPresentationPointDao}.
 */
@SuppressWarnings("unchecked")
public class QueueToPresentationPointJpaDao extends JpaDao<QueueToPresentationPointJpa> implements QueueToPresentationPointDao {
    
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> findPresentationPointIdByBranchIdAndQueueId(Integer branchId, final Long queueId) throws QException {
        try {
            // Returns only the presentationPointId values; an empty list means no mapping exists
            // for that branch and queue, and several rows for the pair give several IDs.
            Query query = entityManager.createQuery("select qtpp.presentationPointId from QueueToPresentationPointJpa qtpp where qtpp.branchId = :branchId and qtpp.queueId = :queueId");
            query.setParameter("branchId", branchId);
            query.setParameter("queueId", queueId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void deleteByBranchId(Integer branchId) throws QException {
        try {
            // A JPQL bulk delete goes straight to the database: it needs an active transaction,
            // and entities already loaded in the persistence context are not removed from it.
            Query query = entityManager.createQuery("delete from QueueToPresentationPointJpa qtpp where qtpp.branchId = :branchId");
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
