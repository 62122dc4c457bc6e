/*
 * Implements the appointment queries in JPQL against the qp_central persistence unit, as a
 * stateless bean behind the AppointmentDao local interface. Every method builds or reuses a query
 * string, binds named parameters and runs it on the injected EntityManager. Any RuntimeException
 * is turned into a QException by QExceptionUtil. Two query strings are cached in static fields:
 * one is built when the class loads and the other on first use. Dates and times are bound as
 * strings, so their stored text form decides what matches.
 */
package com.raltarel.qp.appointment.domain;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.core.appointment.AppointmentJPQLHelper;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * A JPA based DAO for the AppointmentJpa object.
 */
@Stateless
@Local(AppointmentDao.class)
public class AppointmentJpaDao extends JpaDao<AppointmentJpa> implements AppointmentDao {

    /**
     * Cache for the older-than query, filled by getAppointmentsOlderThanSql on its first call.
     */
    private static String APPOINTMENTS_OLDER_THAN_SQL;

    /**
     * Built once when the class loads, so the query text is the same for every instance.
     */
    private static String APPOINTMENT_BRANCH_ID_START_TIME_BY_CUSTOMER = getAppointmentBranchIdAndStartTimeByCustomerQuery();

    /**
     * entityManager is inherited from JpaDao; the container injects it through this setter.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Returns all appointments for the given serach criteria from the database as a {@link java.util.List List} of
     * {@link com.raltarel.qp.appointment.domain.AppointmentJpa AppointmentJpa}.
     */
    @Override
    public List<AppointmentJpa> findByFreeText(String[] fields, Object[] values) throws QException {
        try {
            // AppointmentJPQLHelper builds the JPQL from fields and values, then binds the same
            // values array to it.
            Query query = AppointmentJPQLHelper.bindParameters(entityManager.createQuery(AppointmentJPQLHelper.makeJpqlForMatrixParamSearch(fields, values)), values);
            return query.getResultList();
        }
        catch (RuntimeException x) {
            throw QExceptionUtil.createQException(x);
        }
    }

    @Override
    public List<AppointmentJpa> getAppointmentsByBranchAndDate(Integer branchId, String date, String lastUpdateTime) throws QException {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT a FROM AppointmentJpa a ");
            sb.append("WHERE a.branch.id = :branchId ");
            // SUBSTRING(...,1,10) takes the first ten characters of startTime, so date must equal
            // exactly that prefix of the stored string.
            sb.append("AND SUBSTRING(a.startTime,1,10) = :today ");
            // The comparison is strict, so an appointment updated exactly at lastUpdateTime is
            // left out.
            sb.append("AND a.updateTime > :lastUpdateTime ");
            sb.append("AND a.status = :status ");
            Query query = entityManager.createQuery(sb.toString());
            query.setParameter("branchId", branchId);
            query.setParameter("today", date);
            query.setParameter("lastUpdateTime", lastUpdateTime);
            query.setParameter("status", AppointmentStatus.CREATED);
            return query.getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    @Override
    public List<AppointmentJpa> getAppointmentsByExternalId(String externalId) throws QException {
        try {
            return entityManager.createQuery("select a from AppointmentJpa a WHERE a.externalId = :externalId")
                    .setParameter("externalId", externalId)
                    .getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<AppointmentJpa> findByWhere(String where) throws QException {
        try {
            return entityManager.createQuery("select a from AppointmentJpa a " + where).getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    private String getAppointmentsOlderThanSql() {
        // Built on the first call and reused afterwards; the text never changes.
        if (APPOINTMENTS_OLDER_THAN_SQL == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT a ");
            sb.append("FROM AppointmentJpa a ");
            // A strict comparison: an appointment ending exactly at oldestDateToSave is kept out
            // of the result.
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
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<AppointmentJpa> getAppointmentsWithCustomers() throws QException {
        try {
            // IS NOT EMPTY keeps only appointments that have at least one customer id.
            String ql = "SELECT a FROM AppointmentJpa a WHERE a.customerIds IS NOT EMPTY";
            TypedQuery<AppointmentJpa> query = entityManager.createQuery(ql, AppointmentJpa.class);

            return query.getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public String getLastUpdateTime(Integer branchId) throws QException {
        try {
            // Takes the greatest updateTime among the branch's appointments whose status is not
            // CREATED; MAX over no rows yields null, so the method then returns null.
            String queryStr = "select max(a.updateTime) from AppointmentJpa a WHERE a.branch.id = :branchId AND a.status IS NOT :status";
            TypedQuery<String> query = entityManager.createQuery(queryStr, String.class);
            query.setParameter("branchId", branchId);
            query.setParameter("status", AppointmentStatus.CREATED);

            return query.getSingleResult();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<AppointmentJpa> getAppointmentsByCustomerIdAndDate(Long customerId, String date) throws QException {
        try {
            // MEMBER OF tests the customerIds collection. Results are for one date prefix,
            // earliest start time first.
            String queryStr = "SELECT a FROM AppointmentJpa a WHERE :customerId MEMBER OF a.customerIds AND SUBSTRING(a.startTime,1,10) = :date ORDER BY a.startTime";
            TypedQuery<AppointmentJpa> query = entityManager.createQuery(queryStr, AppointmentJpa.class);
            query.setParameter("customerId", customerId);
            query.setParameter("date", date);

            return query.getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<AppointmentBranchIdAndStartTime> getAppointmentBranchIdAndStartTimeByCustomer(Long customerId) throws QException {
        try {
            String queryStr = APPOINTMENT_BRANCH_ID_START_TIME_BY_CUSTOMER;
            TypedQuery<AppointmentBranchIdAndStartTime> query = entityManager.createQuery(queryStr, AppointmentBranchIdAndStartTime.class);
            query.setParameter("customerId", customerId);

            return query.getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    @Override
    public List<AppointmentJpa> getAppointmentsForNotifications(String where, Integer maxResults) throws QException {
        try {
            // Ordering by updateTime and then id breaks ties, so the rows kept under a limit come
            // out in a fixed order.
            Query query = entityManager.createQuery("select a from AppointmentJpa a " + where + " order by a.updateTime, a.id");
            // The limit applies only when it is positive; e.g. 50 returns at most 50 rows.
            if (maxResults != null && maxResults > 0) {
                query.setMaxResults(maxResults);
            }
            return query.getResultList();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * A JPQL constructor expression: AppointmentBranchIdAndStartTime needs a public constructor
     * taking (branch id, start time). The IN join yields one row per matching entry in
     * customerIds.
     */
    private static String getAppointmentBranchIdAndStartTimeByCustomerQuery() {
        return "SELECT new "+AppointmentBranchIdAndStartTime.class.getName()+"(a.branch.id, a.startTime) " +
                "FROM AppointmentJpa a, IN (a.customerIds) c " +
                "WHERE c = :customerId ";
    }

}
