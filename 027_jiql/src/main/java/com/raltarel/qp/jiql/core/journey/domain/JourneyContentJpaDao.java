/*
 * Looks up journey content rows with JPQL through the container-injected entity manager. It can
 * fetch every content of one journey, or the single content for a journey and surface application
 * id. Provider runtime errors are rethrown as QException. A missing journey and surface pair
 * yields a fresh empty entity instead of null.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class JourneyContentJpaDao extends JpaDao<JourneyContentJpa> implements JourneyContentDao {

    /**
     * Injects the entity manager through the {@code EntityManager} implementation.
     * 
     * @param entityManager
     *            The entity manager.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        // Both query methods read this inherited field, so it must be injected before either is
        // called.
        this.entityManager = entityManager;
    }
    
    @Override
    public List<JourneyContentJpa> findByJourney(Integer journeyId) throws QException {
        try {
            // Matches on the id of the associated journey. A journey with no contents gives an
            // empty list rather than an error.
            String queryString = "SELECT jc FROM JourneyContentJpa jc where jc.journey.id = :journeyId";
            TypedQuery<JourneyContentJpa> query = entityManager.createQuery(queryString, JourneyContentJpa.class);
            query.setParameter("journeyId", journeyId);
            
            List<JourneyContentJpa> result = query.getResultList();
            
            return result;
        } catch (final RuntimeException e) {
            // Wrapping every provider runtime exception here means callers deal only with the
            // checked QException.
            throw QExceptionUtil.createQException(e);
        } 
    }

    @Override
    public JourneyContentJpa findByJourneyAndSurface(Integer journeyId, Integer surfaceId) throws QException {
        try {
            String queryString = "SELECT jc FROM JourneyContentJpa jc "
                            + "where jc.journey.id = :journeyId and jc.surfaceApplicationId = :surfaceId";
            
            TypedQuery<JourneyContentJpa> query = entityManager.createQuery(queryString, JourneyContentJpa.class);
            query.setParameter("journeyId", journeyId);
            query.setParameter("surfaceId", surfaceId);
            
            // More than one matching row makes getSingleResult throw NonUniqueResultException,
            // which the RuntimeException branch turns into a QException.
            JourneyContentJpa result = query.getSingleResult();
            
            return result;
        } catch (NoResultException e) {
            // Absence is signalled by a new, unsaved JourneyContentJpa rather than null, so
            // callers cannot test for null to detect it.
            return new JourneyContentJpa();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }

}
