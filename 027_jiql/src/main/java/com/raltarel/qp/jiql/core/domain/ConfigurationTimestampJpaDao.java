/*
 * Looks up and deletes configuration timestamps by matching fields of the embedded key in JPQL,
 * using the entity manager injected by setEntityManager. A lookup that finds nothing returns null,
 * and other runtime failures become QException.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class ConfigurationTimestampJpaDao extends JpaDao<ConfigurationTimestampJpa> implements ConfigurationTimestampDao {

	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public ConfigurationTimestampJpa getConfigurationUpdatesByBranchAndGroup(Integer branchId, ConfigurationGroup configurationGroup) throws QException {
		try {
			String strQuery = "SELECT ct FROM ConfigurationTimestampJpa ct WHERE ct.configurationTimestampPK.branchId = :branchId AND ct.configurationTimestampPK.configurationGroup = :configurationGroup";
			TypedQuery<ConfigurationTimestampJpa> query = getEntityManager().createQuery(strQuery, ConfigurationTimestampJpa.class);
			query.setParameter("branchId", branchId);
			query.setParameter("configurationGroup", configurationGroup);
			// Several rows for one branch and group make getSingleResult throw, and the handler
			// below converts that into QException.
			return query.getSingleResult();
		}
		catch (NoResultException e) {
			return null;
		}
		catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

    @Override
    public void deleteTimestampsByBranch(Integer branchId) throws QException {
        try {
            String strQuery = "DELETE FROM ConfigurationTimestampJpa ct WHERE ct.configurationTimestampPK.branchId = :branchId";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("branchId", branchId);
            // Removes the timestamps of every configuration group for the branch in one bulk
            // statement. A branch without timestamps deletes zero rows without error.
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
}
