/*
 * Looks up segmentation rules by name or by owning service group with JPQL, turning runtime
 * persistence errors into a QException through QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * JPA implementation of {@link SegmentationRuleDao}.
 */
public class SegmentationRuleJpaDao extends JpaDao<SegmentationRuleJpa> implements SegmentationRuleDao {

    @Override
    public List<SegmentationRuleJpa> findByName(final String name) throws QException {
        try {
            // Names are not treated as unique here: every rule with the name is returned, and no
            // match gives an empty list.
            String strQuery = "SELECT qs FROM SegmentationRuleJpa qs WHERE qs.name = :name";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("name", name);
            @SuppressWarnings("unchecked")
            List<SegmentationRuleJpa> result = (List<SegmentationRuleJpa>) query.getResultList();
            return result;
        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SegmentationRuleJpa> getByServiceGroup(final Integer id) throws QException {
        try {
            // Selects the service group's segmentationRules collection, so an unknown group id or
            // a group without rules gives an empty list; the raw result is returned unchecked.
            String strQuery = "SELECT sg.segmentationRules FROM ServiceGroupJpa sg WHERE sg.id = :id";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("id", id);
            return query.getResultList();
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
