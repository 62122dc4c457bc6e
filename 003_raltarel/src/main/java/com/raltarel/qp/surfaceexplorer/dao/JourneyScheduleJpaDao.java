/*
 * Stateless JPA store for service mappings, each with a start date and an optional end date and
 * linked to a service. Every method builds JPQL or calls the entity manager directly, and wraps
 * any RuntimeException through QExceptionUtil so that callers only ever see a QException. The
 * entity manager set through the container-called setter for the qp_central unit is the only
 * state, and every method needs it to be set first.
 */
package com.raltarel.qp.surfaceexplorer.dao;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.vm.ServiceMapping;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
public class JourneyScheduleJpaDao implements JourneyScheduleDao {

    private EntityManager entityManager;

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

    /**
     * The four parenthesised clauses are joined only by OR, so a mapping is returned if any of
     * them holds, and the endpoints are inclusive. For example, with an interval from Jan 10 to
     * Jan 20: a mapping from Jan 12 to Jan 30 matches the first clause; one from Jan 5 to Jan 15
     * matches the second; one from Jan 5 to Jan 25 matches the third; one from Jan 5 with no end
     * matches the fourth. A mapping starting on Jan 21 matches none.
     */
    @Override
    public List<ServiceMapping> getScheduling(Calendar startDate, Calendar endDate) throws QException {
        String startWithinInterval = "(sm.startDate >= :startDate AND sm.startDate <= :endDate)";
        String endWithinInterval = "(sm.endDate <= :endDate AND sm.endDate >= :startDate)";
        String startBeforeAndEndAfterInterval = "(sm.startDate < :startDate AND sm.endDate > :endDate)";
        String startBeforeAndNoEnd = "(sm.startDate < :startDate AND sm.endDate IS NULL)";

        String queryString = "SELECT sm FROM ServiceMapping sm WHERE " +
                startWithinInterval + " OR " +
                endWithinInterval + " OR " +
                startBeforeAndEndAfterInterval + " OR " +
                startBeforeAndNoEnd;
        try {
            // This is an untyped Query, so the result list is returned through an unchecked
            // conversion to List<ServiceMapping>.
            Query query = entityManager.createQuery(queryString);
            query.setParameter("startDate", startDate);
            query.setParameter("endDate", endDate);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public List<ServiceMapping> getAllScheduling() throws QException {
        try {
            String ql = "SELECT sm FROM ServiceMapping sm";
            TypedQuery<ServiceMapping> query = entityManager.createQuery(ql, ServiceMapping.class);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public ServiceMapping getFirstAfterDate(ServiceJpa service, Calendar afterDate) throws QException {
        String queryString = "SELECT sm FROM ServiceMapping sm WHERE " +
                "sm.service.id = :serviceId AND " +
                "sm.startDate > :afterDate ORDER BY sm.startDate ASC";
        try {
            Query query = entityManager.createQuery(queryString);
            // A null service throws a NullPointerException here, inside the try, so it reaches the
            // caller as a QException.
            query.setParameter("serviceId", service.getId());
            query.setParameter("afterDate", afterDate);
            // The ascending order combined with a limit of one yields the earliest mapping that
            // starts strictly after afterDate. A mapping starting exactly at afterDate is
            // excluded, and null is returned when nothing matches.
            query.setMaxResults(1);
            ServiceMapping mapping = null;
            List<ServiceMapping> result = query.getResultList();
            if (!result.isEmpty()) {
                mapping = result.get(0);
            }
            return mapping;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }


    @Override
    public ServiceMapping saveMapping(ServiceMapping mapping) throws QException {
        try {
            // The modify time is stamped before the branch, so both new and existing mappings get
            // it. A null id means new, and persist makes the passed instance itself managed.
            // Otherwise merge returns a separate managed copy, which is reassigned so the caller
            // gets that copy. The flush makes SQL errors surface here, inside the try.
            mapping.setModifyTime(new Date());
            if (mapping.getId() == null) {
                entityManager.persist(mapping);
                entityManager.flush();
            } else {
                mapping = entityManager.merge(mapping);
                entityManager.flush();
            }
            return mapping;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void removeMapping(ServiceMapping mapping) throws QException {
        try {
            // This bulk JPQL delete uses only the argument's id and bypasses the persistence
            // context. An id with no row deletes nothing and raises no error.
            Query deleteQuery = entityManager.createQuery("DELETE FROM ServiceMapping serviceMapping " +
                    "WHERE serviceMapping.id = :id");
            deleteQuery.setParameter("id", mapping.getId());
            deleteQuery.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public ServiceMapping findById(Integer mappingId) throws QException {
        try {
            // find returns null when no row has this id; a null id makes JPA throw
            // IllegalArgumentException, which is wrapped.
            return entityManager.find(ServiceMapping.class, mappingId);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

}
