/*
 * Fetches the conditions of one segmentation rule by selecting the rule's
 * segmentationRuleConditions collection in JPQL, wrapping runtime persistence errors into a
 * QException.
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
 * JPA implementation of {@link SegmentationRuleConditionDao}.
 */
public class SegmentationRuleConditionJpaDao extends JpaDao<SegmentationRuleConditionJpa> implements SegmentationRuleConditionDao {

    @Override
    public List<SegmentationRuleConditionJpa> findByQueueSelector(final Integer id) throws QException {
        try {
            // The id is the segmentation rule's id; an unknown id, or a rule without conditions,
            // gives an empty list.
            String strQuery = "SELECT qs.segmentationRuleConditions FROM SegmentationRuleJpa qs WHERE qs.id = :id";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("id", id);
            return (List<SegmentationRuleConditionJpa>) query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Stores the container-injected qp_agent EntityManager in the inherited entityManager field.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
