/*
 * Reads and deletes the queue-order entries of calling rules with JPQL on the qp_central entity
 * manager, converting runtime failures into QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
public class QueueRuleSortingJpaDao extends JpaDao<QueueRuleSortingJpa> implements QueueRuleSortingDao {

    @Override
    public void deleteByRule(Integer ruleId) throws QException {
        try {
            // A bulk JPQL delete of every sorting row of the rule, run directly against the
            // database. It bypasses entities already loaded in the persistence context, so those
            // can still hold the deleted rows.
            Query query = entityManager.createQuery("DELETE QueueRuleSortingJpa q WHERE q.rule.id = :ruleId");
            query.setParameter("ruleId", ruleId);
            query.executeUpdate();

        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<QueueJpa> getQueuesSortedForRule(Integer ruleId) throws QException {
        try {
            // Returns the queues in ascending queueOrder, one entry per sorting row, and an
            // unknown rule gives an empty list.
            TypedQuery<QueueJpa> query = entityManager
                    .createQuery("SELECT qrs.queue FROM QueueRuleSortingJpa qrs WHERE qrs.rule.id = :ruleId ORDER by qrs.queueOrder ASC", QueueJpa.class);
            query.setParameter("ruleId", ruleId);
            List<QueueJpa> queues = query.getResultList();

            return queues;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<QueueRuleSortingJpa> getSortingForRule(Integer ruleId) throws QException {
        try {
            // Unlike getQueuesSortedForRule, this query has no ORDER BY, so the rows come back in
            // no defined order.
            TypedQuery<QueueRuleSortingJpa> query = entityManager.createQuery("SELECT qrs FROM QueueRuleSortingJpa qrs WHERE qrs.rule.id = :ruleId", QueueRuleSortingJpa.class);
            query.setParameter("ruleId", ruleId);
            List<QueueRuleSortingJpa> sorting = query.getResultList();

            return sorting;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;

    }
}
