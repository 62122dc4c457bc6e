/*
 * Looks up device entities through JPA and returns the ids of devices with a given device type id,
 * optionally limited to one branch. The entity manager comes from the qp_agent persistence unit
 * and backs the inherited query helpers.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.JpaDao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * JPA implementation of DeviceDao.
 * 
 */
public class DeviceJpaDao extends JpaDao<DeviceJpa> implements DeviceDao {

    private static final String JPQL_GET_DEVICE_IDS_FOR_UNIT_TYPE =
            "SELECT d.id FROM DeviceJpa d WHERE d.deviceType.id = :dtid";

    @SuppressWarnings("unchecked")
    @Override
    public List<Long> getDeviceIdsForDeviceType(Integer branchId,
            Integer deviceTypeId) {
        List<Long> ids = null;
        // A null branch id matches devices in every branch. Otherwise the branch filter is
        // appended to the same query text, so both parameters must be bound.
        if (branchId == null) {
            ids = getEntityManager().createQuery(JPQL_GET_DEVICE_IDS_FOR_UNIT_TYPE)
                    .setParameter("dtid", deviceTypeId).getResultList();
        } else {
            ids = getEntityManager().createQuery(JPQL_GET_DEVICE_IDS_FOR_UNIT_TYPE + " AND d.branchId = :bid")
                    .setParameter("dtid", deviceTypeId).setParameter("bid", branchId).getResultList();
        }
        return ids;
    }

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
