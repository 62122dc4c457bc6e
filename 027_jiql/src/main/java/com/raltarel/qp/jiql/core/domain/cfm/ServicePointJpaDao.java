/*
 * Queries and deletes ServicePointJpa rows for the qp_agent persistence unit, and wraps any
 * RuntimeException in a QException. Besides whole-entity lookups, it has two projection queries,
 * getTinyServicePoint and getAllTinyServicePoints. These read only a few columns and copy them
 * into new, unmanaged ServicePointJpa objects whose other fields keep their constructor defaults.
 * The single-point lookups turn a missing row into a QException with code E8000, built from the
 * branch id and logic id decoded from the service point id. deleteServicePoints also removes the
 * branch's service point events.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Provides methods for persisting {@link ServicePointJpa} objects
 */
public class ServicePointJpaDao extends JpaDao<ServicePointJpa> implements ServicePointDao
{
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServicePointJpa> getServicePoints(Integer branchId) throws QException
    {
        try
        {
            // The untyped createQuery returns a raw list, which is assigned to
            // List<ServicePointJpa> without checking.
            String queryString = "SELECT s FROM ServicePointJpa s WHERE s.branch.id = :branchId";

            List<ServicePointJpa> result = getEntityManager().createQuery(queryString)
                    .setParameter("branchId", branchId).getResultList();

            return result;

        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteServicePoints(Integer branchId) throws QException
    {
        try
        {
            // Within this one call, the branch's events are deleted, matched by their branchId
            // column, before the service points, which are matched through the branch association.
            String queryString =
                    "DELETE FROM ServicePointEventJpa spe WHERE spe.branchId = :branchId";
            Query query = getEntityManager().createQuery(queryString);
            query.setParameter("branchId", branchId);
            query.executeUpdate();

            queryString = "DELETE FROM ServicePointJpa s WHERE s.branch.id = :branchId";

            getEntityManager().createQuery(queryString).setParameter("branchId", branchId)
                    .executeUpdate();

        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServicePointJpa> getServicePointsByDeviceType(Integer branchId, String deviceType)
            throws QException
    {
        try
        {
            // The wildcards make this a substring match: deviceType "A" matches a deviceTypes
            // value of "BA,C". A null deviceType becomes the pattern "%null%" through string
            // concatenation.
            String queryStr =
                    "SELECT sp FROM ServicePointJpa sp WHERE sp.branch.id = :branchId AND sp.deviceTypes LIKE :deviceType";

            TypedQuery<ServicePointJpa> query = getEntityManager().createQuery(queryStr,
                    ServicePointJpa.class);

            query.setParameter("branchId", branchId);
            query.setParameter("deviceType", "%" + deviceType + "%");
            List<ServicePointJpa> result = query.getResultList();

            return result;

        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The container injects the qp_agent entity manager here, and the queries obtain it through
     * getEntityManager.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager em)
    {
        this.entityManager = em;
    }

    @Override
    public ServicePointJpa getTinyServicePoint(Long servicePointId) throws QException
    {
        // A null id is rejected before querying, with code E8094 and the literal text "null" as
        // its argument.
        if (servicePointId == null)
        {
            throw new QException(QExceptionCode.E8094, new String[] { "null" });
        }

        try
        {
            // Only six columns are read. The result has no branch, origId or parameters, and
            // numberOfTransactions stays 0, so it must not be merged back as a full entity.
            String queryString =
                    "SELECT sp.name, sp.logicId, sp.state, sp.deviceTypes, sp.transactionId, sp.profileUnitName "
                            + "FROM ServicePointJpa sp WHERE sp.id = :servicePointId";

            Query query = getEntityManager().createQuery(queryString);
            query.setParameter("servicePointId", servicePointId);
            // The projection returns one Object[] in the SELECT order, so the indexes below must
            // stay aligned with that column list.
            Object[] result = (Object[]) query.getSingleResult();
            ServicePointJpa servicePoint = new ServicePointJpa();
            servicePoint.setId(servicePointId);
            servicePoint.setName((String) result[0]);
            servicePoint.setLogicId((Integer) result[1]);
            servicePoint.setState((ServicePointState) result[2]);
            servicePoint.setDeviceTypes((String) result[3]);
            servicePoint.setTransactionId((Long) result[4]);
            servicePoint.setProfileUnitName((String) result[5]);

            return servicePoint;
        } catch (NoResultException e)
        {
            // Both values are decoded from the composite id, so the error names the logic id and
            // branch even though no row exists.
            Integer branchId = CommonUtil.getBranchId(servicePointId);
            Integer logicServicePointId = CommonUtil.getUnitLogicId(servicePointId);
            throw new QException(QExceptionCode.E8000,
                    new String[] { logicServicePointId.toString(), branchId.toString() });
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public ServicePointJpa getServicePoint(Long servicePointId) throws QException
    {
        try
        {
            // The parameter is named origId, but it is compared with sp.id, the composite primary
            // key, not with the origId column.
            String queryString = "SELECT sp FROM ServicePointJpa sp WHERE sp.id = :origId";
            TypedQuery<ServicePointJpa> query = getEntityManager().createQuery(queryString,
                    ServicePointJpa.class);
            query.setParameter("origId", servicePointId);
            return query.getSingleResult();
        } catch (NoResultException e)
        {
            Integer branchId = CommonUtil.getBranchId(servicePointId);
            Integer logicServicePointId = CommonUtil.getUnitLogicId(servicePointId);
            throw new QException(QExceptionCode.E8000,
                    new String[] { logicServicePointId.toString(), branchId.toString() });
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<ServicePointJpa> getAllTinyServicePoints() throws QException
    {
        try {
            // Reads only the id, name and state of every service point in all branches; the other
            // fields keep their defaults.
            String queryString = "SELECT sp.id, sp.name, sp.state FROM ServicePointJpa sp";
            Query query = getEntityManager().createQuery(queryString);

            List<Object[]> result = query.getResultList();

            List<ServicePointJpa> servicePointList = new ArrayList<ServicePointJpa>();
            for (Object[] objects : result) {
                ServicePointJpa servicePointJpa = new ServicePointJpa();
                servicePointJpa.setId((Long) objects[0]);
                servicePointJpa.setName((String) objects[1]);
                servicePointJpa.setState((ServicePointState) objects[2]);
                servicePointList.add(servicePointJpa);
            }

            return servicePointList;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<ServicePointJpa> findByBranchAndOrigId(Integer branchId, Integer origId)
            throws QException
    {
        try
        {
            // Returns every service point of the branch with that origId, so several logic ids can
            // share one origId.
            String queryString =
                    "SELECT sp FROM ServicePointJpa sp WHERE sp.branch.id = :branchId AND sp.origId = :origId";
            TypedQuery<ServicePointJpa> query = getEntityManager().createQuery(queryString,
                    ServicePointJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("origId", origId);
            List<ServicePointJpa> result = query.getResultList();

            return result;
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public ServicePointJpa findByBranchOrigIdAndLogicId(Integer branchId, Integer origId,
            Integer logicId) throws QException
    {
        try
        {
            // NoResultException is not caught separately here, so a missing row reaches the
            // RuntimeException handler and becomes a QException, as does more than one match.
            String queryString =
                    "SELECT sp FROM ServicePointJpa sp WHERE sp.branch.id = :branchId AND sp.origId = :origId AND sp.logicId = :logicId";
            TypedQuery<ServicePointJpa> query = getEntityManager().createQuery(queryString,
                    ServicePointJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("origId", origId);
            query.setParameter("logicId", logicId);
            ServicePointJpa result = query.getSingleResult();

            return result;
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<Long> getServicePointsIds(List<Integer> servicePointOrigIdList, Integer branchId)
            throws QException
    {
        try
        {
            // Returns only the primary keys, and only of the points whose origId is in the list.
            // Ids that are not found are left out rather than reported.
            String queryString =
                    "SELECT sp.id FROM ServicePointJpa sp WHERE sp.branch.id = :branchId AND sp.origId IN ( :origIds )";
            TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
            query.setParameter("branchId", branchId);
            query.setParameter("origIds", servicePointOrigIdList);
            List<Long> result = query.getResultList();

            return result;
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }

}
