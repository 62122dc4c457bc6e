/*
 * Looks up queue templates through the entities that reference them: queue selectors, service
 * groups, work profiles, a branch's queues and the calling rules of a work profile. It can also
 * find templates by name or by being unused. Most methods run JPQL; getQueueTemplateIds runs
 * native SQL on the calling rule tables. Most methods rethrow runtime persistence errors as a
 * QException built by QExceptionUtil. findByName and getAllUnusedQueueTemplates let those errors
 * propagate as they are.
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

/**
 * JPA implementation of {@link QueueTemplateDao}.
 */
public class QueueTemplateJpaDao extends JpaDao<QueueTemplateJpa> implements QueueTemplateDao {

    /**
     * Native SQL text, shared by all instances and built on first use.
     */
    private static String QUEUE_TEMPLATE_ID_SQL;

    @Override
    public QueueTemplateJpa getByQueueSelector(final Integer id) throws QException {
        try {
            String queryStr =
                "SELECT qs.queueTemplate FROM QueueSelectorJpa qs WHERE qs.id = :id";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("id", id);
            // If no selector has this id, getSingleResult throws NoResultException, a
            // RuntimeException, so the caller gets a QException rather than null.
            return (QueueTemplateJpa) query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public QueueTemplateJpa getByServiceGroup(final Integer id) throws QException {
        try {
            String strQuery =
                "SELECT sg.queueTemplate FROM ServiceGroupJpa sg WHERE sg.id = :id";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("id", id);
            return (QueueTemplateJpa) query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<QueueTemplateJpa> getByWorkProfile(final String workProfileName) throws QException {
        try {
            // Inner join through the profile's queueTemplates collection: an unknown name or a
            // profile with no templates yields an empty list.
            final String strQuery = "SELECT qt FROM WorkProfileJpa wp JOIN wp.queueTemplates qt WHERE wp.name = :workProfileName";
            final Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("workProfileName", workProfileName);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<QueueTemplateJpa> findByName(String name) throws QException {
        String strQuery =
            "SELECT q from QueueTemplateJpa q where q.name = :name";
        Query query = getEntityManager().createQuery(strQuery);
        query.setParameter("name", name);
        // Several templates may share a name, hence the list; no match gives an empty one.
        return query.getResultList();
    }

    /**
     * Stores the container-injected qp_agent EntityManager in the inherited entityManager field.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<Integer> getQueueTemplateIds(final Integer workProfileId) throws QException {
        try {
            // The SQL has no DISTINCT, so a template referenced by two calling rules of the
            // profile appears twice.
            Query query = getEntityManager().createNativeQuery(getQueueTemplateIdsSql());
            query.setParameter("workProfileId", workProfileId);
            // Native results carry the driver's numeric type, so each value is read as Number and
            // narrowed; a Long 42 and a BigDecimal 42 both become Integer 42.
            List<Number> result = query.getResultList();
            List<Integer> queueTemplateIds = new ArrayList<Integer>();
            for (Number num : result) {
                queueTemplateIds.add(num.intValue());
            }
            return queueTemplateIds;
        } catch (NoResultException e) {
            throw new QException(QExceptionCode.E8034, new String[]{workProfileId.toString()});
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    private String getQueueTemplateIdsSql() {
        if (QUEUE_TEMPLATE_ID_SQL == null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT crqt.queue_template_id ");
            sb.append("FROM cfm_calling_rule cr, cfm_calling_rule_queue_temp crqt ");
            sb.append("WHERE cr.work_profile_id = :workProfileId ");
            sb.append("AND crqt.calling_rule_id = cr.id ");
            QUEUE_TEMPLATE_ID_SQL = sb.toString();
        }
        return QUEUE_TEMPLATE_ID_SQL;
    }
    @Override
    public QueueTemplateJpa getByBranchAndOrigId(Integer id, Integer origId)
            throws QException {
        try {
            String queryStr =
                "select qt from QueueJpa q JOIN q.queueTemplate qt where q.branchId=:branchId AND qt.origId=:queueTemplateOrigId";
            TypedQuery<QueueTemplateJpa> query = entityManager.createQuery(queryStr,QueueTemplateJpa.class);
            query.setParameter("branchId",id);
            query.setParameter("queueTemplateOrigId",origId);
            // The same single-result rule applies: if no queue of the branch has a template with
            // that origId, the caller gets a QException.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<QueueTemplateJpa> getAllUnusedQueueTemplates() throws QException {
        String strQuery =
            "select qt from QueueTemplateJpa qt where qt.name != 'userPool' AND qt.name != 'servicePointPool' AND qt.id NOT IN (select q.queueTemplate.id from QueueJpa q)";
        Query query = getEntityManager().createQuery(strQuery);
        return query.getResultList();
    }
}
