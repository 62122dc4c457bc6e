/*
 * Runs read-only JPQL lookups over services for the qp_central persistence unit as a stateless
 * bean, exposed through the local ServiceDao view. The container injects the entity manager into
 * the field inherited from JpaDao through the setter at the end, and every query needs it. Each
 * method turns any RuntimeException from the provider, such as a missing or duplicate single
 * result, into a QException. Some calls tag that exception with "QPCore".
 */
package com.raltarel.qp.core.domain.cfm;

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

@Stateless
@Local(ServiceDao.class)
public class ServiceJpaDao extends JpaDao<ServiceJpa> implements ServiceDao {

    @Override
    public List<ServiceJpa> getServicesOrderedByInternalName() throws QException {
        try {
            // lower() makes the sort ignore case, so "alpha" comes before "Beta" even though
            // uppercase letters sort first byte-wise.
            TypedQuery<ServiceJpa> query = entityManager.createQuery(
                    "select s from ServiceJpa s order by lower(s.internalName) asc", ServiceJpa.class);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<ServiceJpa> findServicesForBranchProfile(Integer branchProfileId) throws QException {
        try {
            // The result is an untyped list. It keeps no order and drops no duplicates across the
            // profile's service groups.
            Query query = entityManager.createQuery("SELECT sg.services FROM ServiceGroupJpa sg where sg.branchProfile.id = :branchProfileId");
            query.setParameter("branchProfileId", branchProfileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<String> findServicesForBranchProfile(Integer branchProfileId, int maxResult) throws QException {
        try {
            // Unlike the list above, this sort is on the raw name, so it follows case. There is no
            // DISTINCT: a service in two groups of the profile appears twice.
            TypedQuery<String> query = entityManager.createQuery(
                    "SELECT s.internalName FROM ServiceGroupJpa sg JOIN sg.services s "
                    + "where sg.branchProfile.id = :branchProfileId ORDER BY s.internalName", String.class);
            query.setParameter("branchProfileId", branchProfileId);
            // JPA rejects a negative maxResult with IllegalArgumentException, which the catch
            // below wraps as a QException.
            query.setMaxResults(maxResult);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public int countServicesForBranchProfile(Integer branchProfileId) throws QException {
        try {
            TypedQuery<Number> query = entityManager.createQuery(
                    "SELECT count(*) FROM ServiceGroupJpa sg JOIN sg.services s where sg.branchProfile.id = :branchProfileId", Number.class);
            query.setParameter("branchProfileId", branchProfileId);
            Number result = query.getSingleResult();
            // The count arrives as a Long from the provider; reading it as Number and calling
            // intValue() avoids a cast failure.
            return result.intValue();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public int countServicesInSystem() throws QException {
        try {
            TypedQuery<Number> query = entityManager.createQuery("SELECT count(s.id) FROM ServiceJpa s", Number.class);
            Number result = query.getSingleResult();
            return result.intValue();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public String getServiceExternalName(Integer serviceId) throws QException {
        try {
            // An unknown id makes getSingleResult throw, which becomes a QException. A null return
            // means the row exists but has no external name.
            return (String) entityManager.createQuery(
                    "select s.externalName from ServiceJpa s WHERE s.id = :serviceId").setParameter("serviceId", serviceId).getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public Integer getServiceTargetTransactionTime(Integer serviceId) throws QException {
        try {
            // The result is null when the service has no target time. Callers unboxing it to int
            // would fail.
            return (Integer) entityManager.createQuery(
                    "select s.targetTransactionTime from ServiceJpa s WHERE s.id = :serviceId").setParameter("serviceId", serviceId).getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public ServiceJpa getServiceByInternalName(String internalName) throws QException {
        try {
            String queryStr = "select s from ServiceJpa s WHERE s.internalName = :internalName";
            TypedQuery<ServiceJpa> query = entityManager.createQuery(queryStr, ServiceJpa.class);
            query.setParameter("internalName", internalName);
            // A name that does not exist throws NoResultException, which is wrapped as QException
            // instead of returning null.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public String getServiceInternalName(Integer serviceId) throws QException {
        try {
            return (String) entityManager.createQuery(
                    "select s.internalName from ServiceJpa s WHERE s.id = :serviceId").setParameter("serviceId", serviceId).getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<Integer> getBookableServiceIdsForBranchProfile(Integer branchProfileId) throws QException {
        try {
            // Only services with booking turned on are returned. An id repeats once per group of
            // the profile that holds it.
            String queryStr = "select s.id  from ServiceGroupJpa sg "
                    + "JOIN sg.services s where sg.branchProfile.id = :branchProfileId AND s.bookingEnabled = true";
            TypedQuery<Integer> query = entityManager.createQuery(queryStr, Integer.class);
            query.setParameter("branchProfileId", branchProfileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<ServiceJpa> getServicesForBranchProfile(Integer branchProfileId) throws QException {
        try {
            // Same join as the name lookup above, but it returns whole entities with no ordering
            // or row limit.
            String queryStr = "select s from ServiceGroupJpa sg "
                    + "JOIN sg.services s where sg.branchProfile.id = :branchProfileId";
            Query query = entityManager.createQuery(queryStr);
            query.setParameter("branchProfileId", branchProfileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    /**
     * Setter injection binds the qp_central unit to the inherited field. Without it every query in
     * this class would fail.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
