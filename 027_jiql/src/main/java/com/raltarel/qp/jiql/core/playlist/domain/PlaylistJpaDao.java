/*
 * Runs playlist queries on the qp_agent persistence unit, using the EntityManager injected into
 * JpaDao's field.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class PlaylistJpaDao extends JpaDao<PlaylistJpa> implements PlaylistDao {

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<Integer> findUnusedPlaylist() throws QException {
        try {
            // The subquery lists every playlist id that some schedule uses, and ids outside it are
            // returned. A schedule's playlist column is not nullable, so no null can make NOT IN
            // match nothing. Runtime failures become QException.
            return entityManager.createQuery("SELECT p.id FROM PlaylistJpa p WHERE p.id NOT IN (SELECT ps.playlist.id FROM PlaylistScheduleJpa ps)",
                    Integer.class).getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
}
