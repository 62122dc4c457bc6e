/*
 * Runs JPQL queries for AppointmentJpa through the entity manager of the qp_agent persistence unit
 * and keeps jiqlAppointmentCache, filled by AppointmentConverterBean, consistent with writes.
 * Cached DTOs are keyed by id plus update time, so writes that know the entity evict that exact
 * key, while bulk or id-only writes clear the whole cache. Almost every query wraps JPA
 * RuntimeExceptions into QExceptions through QExceptionUtil, and timestamps and dates are passed
 * as strings. Plain update throws, so every update goes through the two-argument form that knows
 * the old key.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.core.appointment.AppointmentJPQLHelper;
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

import org.springframework.cache.annotation.CacheEvict;

public class AppointmentJpaDao extends JpaDao<AppointmentJpa> implements AppointmentDao {

    // Queries are built lazily on first use.
    private static String APPOINTMENTS_OLDER_THAN_SQL;
    /**
     * Static, so one built string serves every DAO instance.
     */
    private static String APPOINTMENTS_UPDATED_AFTER_SQL;

    /**
     * The container injects the entity manager of the qp_agent unit here; every query below
     * depends on it.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }


    /**
     * Creates the entity and evicts the cache entry keyed by its id,
     * if the id is set.
     * 
     * @param <E>
     * @param entity
     * @return E entity
     * @throws QException 
     */
    @Override
    @CacheEvict(value = "jiqlAppointmentCache", condition = "#entity.id != null", key = "#entity.id")
    public <E> E create(E entity) throws QException {
        return super.create(entity);
    }

    /**
     * Not supported; appointments must be updated together with their old
     * update time.
     *
     * @param <E>
     * @param entity
     * @return
     * @throws QException
     */
    @Override
    public <E> E update(E entity) throws QException {
        throw new UnsupportedOperationException("Cannot update an appointment without supplying the update time!");
    }

    /**
     * All appointment updates should specify the old update time to remove this
     * from the cache.
     *
     * @param appointment
     * @param oldUpdateTime
     * @return appointment
     * @throws QException
     */
    @Override
    @CacheEvict(value = "jiqlAppointmentCache", key = "#appointment.id + '_' + #oldUpdateTime")
    public AppointmentJpa update(AppointmentJpa appointment, String oldUpdateTime) throws QException {
        // Evicts the entry stored under the old key, so id 42 with old time T evicts "42_T", and
        // the converter later caches the new state under the new update time. Spring evicts after
        // the method returns, and by default only when it returns normally.
        return super.update(appointment);
    }

    /**
     * Matches appointments that have the customer among their linked customers through an EXISTS
     * subquery, so an appointment appears once even with several customers. Results are ordered by
     * start time.
     */
    @Override
    public List<AppointmentJpa> getAppointmentsByCustomer(Long customerId) throws QException {
        try {
            String queryStr = "SELECT a FROM AppointmentJpa a WHERE EXISTS (SELECT c FROM a.customers c WHERE c.id = :customerId) ORDER BY a.startTime";
            TypedQuery<AppointmentJpa> query = entityManager.createQuery(queryStr, AppointmentJpa.class);
            query.setParameter("customerId", customerId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    /**
     * Evicts the given appointment from the cache.
     *
     * @param entity
     * @throws QException
     */
    @Override
    @CacheEvict(value = "jiqlAppointmentCache", key = "#entity.id + '_' + #entity.updateTime")
    public void evictAppointmentFromCache(AppointmentJpa entity) throws QException {
        // The body only logs; the annotation does the eviction, keyed by the entity's current
        // update time. It must therefore run before that time changes, and it must be called
        // through the Spring proxy.
        log.debug("Evicting appointment {} from cache", entity.getId());
    }

    /**
     * The list may hold many appointments whose cache keys are not computed here, so all cached
     * DTOs are evicted.
     */
    @Override
    @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)
    public <E> List<E> updateAll(List<E> entityList) throws QException {
        return super.updateAll(entityList);
    }

    /**
     * The key uses the entity's current update time, which must match the time the DTO was cached
     * under for the entry to go.
     */
    @Override
    @CacheEvict(value = "jiqlAppointmentCache", key = "#entity.id + '_' + #entity.updateTime")
    public void delete(AppointmentJpa entity) throws QException {
        super.delete(entity);
    }

    /**
     * Only the id is known, and keys also need the update time, so every entry is evicted.
     */
    @Override
    @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)
    public void deleteById(Object id) throws QException {
        super.deleteById(id);
    }

    @Override
    @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)
    public void deleteAll() throws QException {
        super.deleteAll();
    }

    @Override
    public List<AppointmentJpa> findByFreeText(String[] fields, Object[] values) throws QException {
        try {
            // AppointmentJPQLHelper builds the query text from the parallel field and value arrays
            // and then binds the values to it, so both steps see the same arrays.
            Query q = AppointmentJPQLHelper.bindParameters(entityManager.createQuery(AppointmentJPQLHelper.makeJpqlForMatrixParamSearch(fields, values)), values);
            return q.getResultList();
        } catch (RuntimeException x) {
            throw QExceptionUtil.createQException(x);
        }
    }

    @Override
    public List<AppointmentJpa> findByExternalId(String externalId) throws QException {
        try {
            // Returns a list because the query does not assume the external id is unique; no match
            // gives an empty list.
            return (List<AppointmentJpa>) entityManager.createQuery("select a from AppointmentJpa a WHERE a.externalId = :externalId").setParameter("externalId", externalId).getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Here we get the list of all local ids (id on jiql).
     */
    @Override
    public List<Integer> getAllIds() throws QException {
        return (List<Integer>) entityManager.createQuery("select a.id from AppointmentJpa a").getResultList();
    }

    @Override
    public AppointmentJpa findAppointment(Integer id) throws QException {
        try {
            AppointmentJpa appointmentJpa = findById(id);
            if (appointmentJpa == null) {
                throw new QException(QExceptionCode.E8057, new String[]{id.toString()});
            }
            // touch the child objects within the session
            appointmentJpa.getServiceIds().iterator().hasNext();
            // Iterating starts loading each collection while the persistence context is open.
            // Callers such as the converter can then read services and customers after it closes.
            appointmentJpa.getCustomers().iterator().hasNext();
            return appointmentJpa;
        } catch (RuntimeException rte) {
            // The stack trace is only logged at trace level; callers receive the converted
            // exception.
            if (log.isTraceEnabled()) {
                log.trace("Error finding entity by id: ", rte);
            }
            throw QExceptionUtil.createQException(rte);
        }
    }

    /**
     * Query for one branch's appointments whose end time lies before the given cutoff.
     */
    private String getAppointmentsOlderThanSql() {
        if (APPOINTMENTS_OLDER_THAN_SQL == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT a ");
            sb.append("FROM AppointmentJpa a ");
            sb.append("WHERE a.endTime < :oldestDateToSave ");
            sb.append("AND a.branch.id = :branchId ");
            APPOINTMENTS_OLDER_THAN_SQL = sb.toString();
        }
        return APPOINTMENTS_OLDER_THAN_SQL;
    }

    @Override
    public List<AppointmentJpa> getAppointmentsOlderThan(String oldestDateToSave, Integer branchId) throws QException {
        try {
            TypedQuery<AppointmentJpa> query = entityManager.createQuery(getAppointmentsOlderThanSql(), AppointmentJpa.class);
            query.setParameter("oldestDateToSave", oldestDateToSave);
            query.setParameter("branchId", branchId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<AppointmentJpa> getAppointmentsForBranch(Integer branchId) throws QException {
        try {
            String strQuery = "SELECT a FROM AppointmentJpa a WHERE a.branch.id = :branchId";
            TypedQuery<AppointmentJpa> query = getEntityManager().createQuery(strQuery, AppointmentJpa.class);
            query.setParameter("branchId", branchId);
            return query.getResultList();
        } catch (NoResultException e) {
            return new ArrayList<AppointmentJpa>();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public String findLastUpdateTime(Integer branchId, String date) throws QException {
        try {
            // Returns the latest update time among the branch's CREATED appointments starting on
            // or after the given date. MAX over no rows yields one null result, so getSingleResult
            // returns null instead of throwing.
            String queryStr = "select max(a.updateTime) from AppointmentJpa a WHERE a.branch.id = :branchId AND a.status = :status AND a.startTime >= :today";
            TypedQuery<String> query = entityManager.createQuery(queryStr, String.class);
            query.setParameter("branchId", branchId);
            query.setParameter("status", AppointmentStatus.CREATED);
            query.setParameter("today", date);
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Query for one branch's appointments whose update time is strictly after the given value, so
     * only appointments changed since then come back.
     */
    private String getAppointmentsUpdatedAfterSql() {
        if (APPOINTMENTS_UPDATED_AFTER_SQL == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT a ");
            sb.append("FROM AppointmentJpa a ");
            sb.append("WHERE a.updateTime > :lastUpdateTimeCentral ");
            sb.append("AND a.branch.id = :branchId ");
            APPOINTMENTS_UPDATED_AFTER_SQL = sb.toString();
        }
        return APPOINTMENTS_UPDATED_AFTER_SQL;
    }

    @Override
    public List<AppointmentJpa> getAppointmentsUpdatedAfter(Integer branchId, String lastUpdateTimeCentral) throws QException {
        try {
            TypedQuery<AppointmentJpa> query = entityManager.createQuery(getAppointmentsUpdatedAfterSql(), AppointmentJpa.class);
            query.setParameter("lastUpdateTimeCentral", lastUpdateTimeCentral);
            query.setParameter("branchId", branchId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    /**
     * whereClause is inserted verbatim between the select and the ordering, so it must begin with
     * WHERE, or be empty, and use alias a. A null or non-positive maxResults leaves the result
     * unlimited.
     */
    @Override
    public List<AppointmentJpa> findByWhere(String whereClause, Integer maxResults) throws QException {
        try {
            Query query = entityManager.createQuery("SELECT a from AppointmentJpa a "
                    + whereClause
                    + " order by a.startTime");
            if (maxResults != null && maxResults > 0) {
                query.setMaxResults(maxResults);
            }
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<AppointmentJpa> findByWhere(String whereClause) throws QException {
        try {
            return entityManager.createQuery("SELECT a from AppointmentJpa a " + whereClause).getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public List<AppointmentJpa> getAppointmentsByCustomerAndDate(Long customerId, String date) throws QException {
        try {
            // SUBSTRING is 1-based, so positions 1 to 10 are the first ten characters of
            // startTime, which are compared with date as strings. Results are ordered by start
            // time.
            String queryStr = "SELECT a FROM AppointmentJpa a WHERE SUBSTRING(a.startTime,1,10) = :date AND EXISTS (SELECT c FROM a.customers c WHERE c.id = :customerId) ORDER BY a.startTime";
            TypedQuery<AppointmentJpa> query = entityManager.createQuery(queryStr, AppointmentJpa.class);
            query.setParameter("customerId", customerId);
            query.setParameter("date", date);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

}
