/*
 * Stateless JPA store for playlist mappings, each tying a surface application to a playlist over a
 * start date and an optional end date. Interval and next-after queries are built as JPQL with
 * named parameters, saves choose between persist and merge by id, and deletes use a bulk query by
 * id. Every RuntimeException from the entity manager, or from reading arguments inside a try, is
 * rethrown as a QException via QExceptionUtil.
 */
package com.raltarel.qp.surfaceexplorer.dao;

import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class PlaylistScheduleJpaDao implements PlaylistScheduleDao {

    private EntityManager entityManager;

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

    /**
     * The OR of four inclusive clauses returns any mapping touching the interval. For example,
     * with start Mar 1 and end Mar 31, a mapping from Feb 1 with a null end is caught only by the
     * last clause, and one from Feb 1 to Apr 15 only by the third.
     */
    @Override
    public List<PlaylistMapping> getScheduling(Calendar start, Calendar end) throws QException {
        String startWithinInterval = "(pm.startDate >= :startDate AND pm.startDate <= :endDate)";
        String endWithinInterval = "(pm.endDate <= :endDate AND pm.endDate >= :startDate)";
        String startBeforeAndEndAfterInterval = "(pm.startDate < :startDate AND pm.endDate > :endDate)";
        String startBeforeAndNoEnd = "(pm.startDate < :startDate AND pm.endDate IS NULL)";
        String queryString = "SELECT pm FROM PlaylistMapping pm WHERE " +
                startWithinInterval + " OR " +
                endWithinInterval + " OR " +
                startBeforeAndEndAfterInterval + " OR " +
                startBeforeAndNoEnd;
        try {
            Query query = entityManager.createQuery(queryString);
            query.setParameter("startDate", start);
            query.setParameter("endDate", end);
            // The untyped Query makes this an unchecked conversion to List<PlaylistMapping>.
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public PlaylistMapping getFirstAfterDate(SurfaceApplication surfaceApplication, Calendar date) throws QException {
        String queryString = "SELECT pm FROM PlaylistMapping pm WHERE " +
                "pm.surfaceApplication.id = :surfaceApplicationId AND " +
                "pm.startDate > :afterDate ORDER BY pm.startDate ASC";
        try {
            Query query = entityManager.createQuery(queryString);
            query.setParameter("surfaceApplicationId", surfaceApplication.getId());
            query.setParameter("afterDate", date);
            // Ordering by start date ascending and keeping one row picks the next mapping for this
            // surface application that starts strictly after date. A null return means there is
            // none.
            query.setMaxResults(1);
            final List<PlaylistMapping> result = query.getResultList();
            PlaylistMapping mapping = null;
            if (!result.isEmpty()) {
                mapping = result.get(0);
            }
            return mapping;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public PlaylistMapping saveMapping(PlaylistMapping playlistMapping) throws QException {
        try {
            // The modify time is always overwritten with the current time, whatever the caller
            // set. For a new mapping (null id) the same instance becomes managed. For an existing
            // one, the managed copy returned by merge replaces the argument. The flush pushes
            // constraint failures into this try block.
            playlistMapping.setModifyTime(new Date());
            if (playlistMapping.getId() == null) {
                entityManager.persist(playlistMapping);
                entityManager.flush();
            } else {
                playlistMapping = entityManager.merge(playlistMapping);
                entityManager.flush();
            }
            return playlistMapping;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void removeMapping(PlaylistMapping playlistMapping) throws QException {
        try {
            // The delete works only from the id and acts on the database directly, not on entities
            // already loaded in the persistence context.
            Query deleteQuery = entityManager.createQuery("DELETE FROM PlaylistMapping playlistMapping " +
                    "WHERE playlistMapping.id = :id");
            deleteQuery.setParameter("id", playlistMapping.getId());
            deleteQuery.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public PlaylistMapping findById(Integer mappingId) throws QException {
        try {
            // Returns null when the id has no row.
            return entityManager.find(PlaylistMapping.class, mappingId);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

}
