/*
 * Data access for QAgentApplicationJpa on the qp_agent persistence unit: one query lists the
 * distributed applications, and another counts devices of a given device type.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.domain.JpaDao;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class QAgentApplicationJpaDao extends JpaDao<QAgentApplicationJpa> implements QAgentApplicationDao {

    private static final String JPQL_GET_DISTRIBUTED_APPLICATIONS = "SELECT a FROM QAgentApplicationJpa a WHERE a.distributed = true";
    private static final String JPQL_COUNT_DEVICE_APPLICATIONS = "SELECT count(d) FROM DeviceJpa d WHERE d.deviceType.id = :dtid";
    private static final String JPQL_GET_APPLICATION_PARAMETERS = "SELECT p from QAgentApplicationParameterJpa p where p.application.id = :a";

    @Override
    public Set<QAgentApplicationJpa> getDistributedApplications() {
        // The untyped result list is copied into a HashSet. The entity defines no equals, so set
        // membership is by object identity.
        return new HashSet<>(getEntityManager().createQuery(JPQL_GET_DISTRIBUTED_APPLICATIONS).getResultList());
    }

    @Override
    public Integer countDeviceTypeApplications(DefaultDeviceType deviceType) {
        // Binds the device type's code to the device type id in the query. A count query can come
        // back as a Long, so it is read as Number and narrowed with intValue. A null deviceType
        // fails on reading code.
        return getEntityManager().createQuery(JPQL_COUNT_DEVICE_APPLICATIONS, Number.class).setParameter("dtid", deviceType.code).getSingleResult().intValue();
    }

    /**
     * Injection goes through this setter into the inherited entityManager field, which the queries
     * above reach via getEntityManager.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
