/*
 * Finds the ids of journeys that no journey schedule refers to, using one JPQL subquery through
 * the container-injected entity manager. Provider runtime errors come back as QException.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class JourneyJpaDao extends JpaDao<JourneyJpa> implements JourneyDao {

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<Integer> findUnusedJourneys() throws QException {
        try {
            // A journey id is kept only if it appears as the journey of no JourneyScheduleJpa row.
            // The list is empty when every journey is scheduled.
            String queryString = " select j.id from JourneyJpa j WHERE "
                            + "j.id NOT IN (SELECT js.journey.id FROM JourneyScheduleJpa js)";
            TypedQuery<Integer> query = entityManager.createQuery(queryString, Integer.class);
           
            List<Integer> result = query.getResultList();
            
            return result;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }

    

}
