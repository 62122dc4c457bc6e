/*
 * Stateless JPA implementation of ConfigurationTimestampDao on the qp_central persistence unit.
 * Each query reaches the key columns through configurationTimestampPK, and each method turns any
 * RuntimeException into a QException via QExceptionUtil.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class ConfigurationTimestampJpaDao extends JpaDao<ConfigurationTimestampJpa> implements ConfigurationTimestampDao {

    /**
     * Setter injection stores the container's EntityManager in the field inherited from JpaDao,
     * which getEntityManager returns.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<ConfigurationTimestampJpa> getConfigurationUpdatesByAgent(String agentId) throws QException {
        try {
            String strQuery = "SELECT ct FROM ConfigurationTimestampJpa ct WHERE ct.configurationTimestampPK.agentId = :agentId";

            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("agentId", agentId);
            return (List<ConfigurationTimestampJpa>) query.getResultList();
        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }


    @Override
    public void deleteByConfigurationGroup(ConfigurationGroup configurationGroup) throws QException {
        try {
            String strQuery = "DELETE FROM ConfigurationTimestampJpa ct WHERE ct.configurationTimestampPK.configurationGroup = :configurationGroup";

            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("configurationGroup", configurationGroup);
            query.executeUpdate();

        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void deleteTimestampsForBranch(Integer branchId) throws QException {
        try {
            String strQuery = "DELETE FROM ConfigurationTimestampJpa ct WHERE ct.configurationTimestampPK.branchId = :branchId";

            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("branchId", branchId);
            query.executeUpdate();

        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }


}
