/*
 * Loads calling rules from the "qp_agent" unit, adding to JpaDao a query for one work profile's
 * rules sorted ascending by callingRuleOrder.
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

public class CallingRuleJpaDao extends JpaDao<CallingRuleJpa> implements CallingRuleDao {

    @PersistenceContext(unitName = "qp_agent")
    @Override
    public void setEntityManager(EntityManager em) {
        entityManager = em;
    }

    @Override
    public List<CallingRuleJpa> findByWorkProfile(Integer workProfileId) throws QException {
        try {
            String strQuery = "SELECT cr FROM CallingRuleJpa cr WHERE cr.workProfile.id = :workProfileId order by cr.callingRuleOrder ASC";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("workProfileId", workProfileId);

            return (List<CallingRuleJpa>) query.getResultList();
        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
}
