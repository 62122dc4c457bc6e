/*
 * Runs playlist content queries on the qp_agent persistence unit, whose EntityManager is injected
 * into the field inherited from JpaDao.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class PlaylistContentJpaDao extends JpaDao<PlaylistContentJpa> implements PlaylistContentDao {

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<PlaylistContentJpa> findByPlaylist(Integer playlistId) throws QException {
        try {
            // Filters by the id of the joined playlist, so an unknown id gives an empty list
            // rather than an error. Any runtime failure from JPA is wrapped into a QException.
            return entityManager.createQuery("SELECT pc FROM PlaylistContentJpa pc WHERE pc.playlist.id = :playlistId", PlaylistContentJpa.class)
                    .setParameter("playlistId", playlistId).getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
}
