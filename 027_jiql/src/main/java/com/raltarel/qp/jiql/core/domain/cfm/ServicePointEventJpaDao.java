/*
 * Runs JPQL queries and bulk deletes on ServicePointEventJpa rows in the qp_agent persistence
 * unit. Each method catches RuntimeException and rethrows it as a QException built by
 * QExceptionUtil. The only exceptions are that find returns null on no match, and
 * findLatestUserServicePointSessionStart returns null on an empty result.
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
import javax.persistence.TypedQuery;

/**
 * Provides methods for persisting {@link ServicePointEventJpa}
 */
public class ServicePointEventJpaDao extends JpaDao<ServicePointEventJpa>
        implements ServicePointEventDao
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ServicePointEventJpa find(Long servicePointId, String eventName) throws QException
    {
        // NoResultException must be caught before RuntimeException because it is a subclass. If
        // more than one event matches, the NonUniqueResultException goes to the general catch and
        // becomes a QException rather than null.
        try
        {
            String queryStr =
                    "SELECT spe FROM ServicePointEventJpa spe WHERE spe.unitId = :servicePointId and spe.eventName = :eventName";

            TypedQuery<ServicePointEventJpa> query = getEntityManager().createQuery(queryStr,
                    ServicePointEventJpa.class);
            query.setParameter("servicePointId", servicePointId);
            query.setParameter("eventName", eventName);
            return query.getSingleResult();
        } catch (NoResultException noresult)
        {
            return null;
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServicePointEventJpa> findByServicePoint(Long servicePointId) throws QException
    {
        try
        {
            // Ascending order puts the oldest event first, for example events at 09:00 and 09:05
            // come back in that order.
            String queryStr =
                    "SELECT spe FROM ServicePointEventJpa spe WHERE spe.unitId = :servicePointId ORDER BY spe.eventTime ASC";
            TypedQuery<ServicePointEventJpa> query = getEntityManager().createQuery(queryStr,
                    ServicePointEventJpa.class);
            query.setParameter("servicePointId", servicePointId);
            return query.getResultList();
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteByServicePoint(Long servicePointId) throws QException
    {
        try
        {
            // As a JPQL bulk delete, this runs in the database without loading rows, so entities
            // already managed in the current persistence context are not updated.
            String queryStr =
                    "DELETE FROM ServicePointEventJpa spe WHERE spe.unitId = :servicePointId";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("servicePointId", servicePointId);
            query.executeUpdate();
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServicePointEventJpa> findByServicePointAndEvent(Long servicePointId, String eventName)
            throws QException
    {
        try
        {
            // This runs the same filter as find, but it returns every match, or an empty list,
            // instead of demanding exactly one.
            String queryStr =
                    "SELECT spe FROM ServicePointEventJpa spe WHERE spe.unitId = :servicePointId AND spe.eventName = :eventName";
            TypedQuery<ServicePointEventJpa> query = getEntityManager().createQuery(queryStr,
                    ServicePointEventJpa.class);
            query.setParameter("servicePointId", servicePointId);
            query.setParameter("eventName", eventName);
            return query.getResultList();
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteByBranch(Integer branchId) throws QException
    {
        try
        {
            // Filters on branchId alone, so it removes the events of every service point in the
            // branch.
            String queryStr = "DELETE FROM ServicePointEventJpa spe WHERE spe.branchId = :branchId";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public ServicePointEventJpa findLatestUserServicePointSessionStart(Integer branchId,
            Long servicePointId) throws QException
    {
        try
        {
            // Descending time order puts the most recent matching start event at index 0.
            String queryStr =
                    "SELECT spe FROM ServicePointEventJpa spe WHERE spe.unitId = :servicePointId AND "
                            + "spe.eventName = :eventName AND spe.branchId = :branchId ORDER BY spe.eventTime DESC";
            TypedQuery<ServicePointEventJpa> query = getEntityManager().createQuery(queryStr,
                    ServicePointEventJpa.class);

            query.setParameter("servicePointId", servicePointId);
            // The event name is fixed here, so callers only choose the branch and service point.
            query.setParameter("eventName", "USER_SERVICE_POINT_SESSION_START");
            query.setParameter("branchId", branchId);

            // With no rows this returns null; otherwise it returns the newest session start.
            return query.getResultList().isEmpty() ? null : query.getResultList().get(0);

        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The container injects the qp_agent entity manager through this setter, and the queries above
     * obtain it through getEntityManager.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

}
