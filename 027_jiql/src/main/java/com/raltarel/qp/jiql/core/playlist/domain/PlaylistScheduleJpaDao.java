/*
 * Answers playlist schedule queries on the qp_agent persistence unit by building JPQL that
 * compares dates as strings. Every method that returns playlists or schedules touches each
 * playlist's content list before it returns, so callers can read the slides after the persistence
 * context closes. Runtime failures from JPA are wrapped into QException.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Same date rules as JourneyScheduleJpaDao: a schedule is active on a date when it starts or ends
 * on it, or started before it and ends after it or has no end.
 */
public class PlaylistScheduleJpaDao extends JpaDao<PlaylistScheduleJpa> implements PlaylistScheduleDao {

    /**
     * Shared test bound to a single :date parameter. Example with date "2015-03-10T00:00:00": a
     * schedule from "2015-03-01T00:00:00" to "2015-03-20T00:00:00" matches the third branch, and
     * one ending "2015-03-10T00:00:00" matches the second. One ending "2015-03-05T00:00:00"
     * matches none.
     */
    private static final String ACTIVE_ON_DATE = "(ps.startDate = :date OR ps.endDate = :date"
            + " OR (ps.startDate < :date AND ps.endDate > :date) OR (ps.startDate < :date AND ps.endDate IS NULL))";

    /**
     * Has no surface application filter. Example with bounds "2015-03-01T00:00:00" and
     * "2015-03-07T00:00:00": a schedule starting "2015-02-20T00:00:00" with no end matches the
     * last branch. One from "2015-02-20T00:00:00" to "2015-03-07T00:00:00" matches because its end
     * equals the last bound.
     */
    private static final String ALL_ACTIVE_SCHEDULES = "SELECT ps FROM PlaylistScheduleJpa ps "
            + "WHERE (ps.startDate = :firstCurrentDate OR ps.startDate = :lastCurrentDate) "
            + "OR (ps.endDate = :firstCurrentDate OR ps.endDate = :lastCurrentDate) "
            + "OR (ps.startDate < :firstCurrentDate AND ps.endDate > :lastCurrentDate) "
            + "OR (ps.startDate < :firstCurrentDate AND ps.endDate IS NULL) ";

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Null when no schedule, or more than one, is active on the date.
     */
    @Override
    public PlaylistJpa findCurrentPlaylist(Integer surfaceApplicationId, String selectedDate) throws QException {
        try {
            List<PlaylistJpa> result = entityManager.createQuery("SELECT ps.playlist FROM PlaylistScheduleJpa ps "
                    + "WHERE ps.surfaceApplicationId = :surfaceApplicationId AND " + ACTIVE_ON_DATE, PlaylistJpa.class)
                    .setParameter("surfaceApplicationId", surfaceApplicationId).setParameter("date", selectedDate)
                    .getResultList();
            // Several matches are logged and then treated like none, so overlapping schedules
            // leave the surface application with no current playlist.
            if (result.size() > 1) {
                log.error("Found more than one playlist schedule for surface application: " + surfaceApplicationId + ", date: " + selectedDate);
            }
            // Only a single match has its contents loaded before it is returned.
            return result.size() == 1 ? loadContents(result.get(0)) : null;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The playlist of the earliest schedule starting after the date, or null.
     */
    @Override
    public PlaylistJpa findNextPlaylist(Integer surfaceApplicationId, String selectedDate) throws QException {
        try {
            // Uses a strictly later start, so a schedule starting exactly on the date counts as
            // current, not next. Sorting by start text and keeping one row picks the earliest.
            List<PlaylistJpa> result = entityManager.createQuery("SELECT ps.playlist FROM PlaylistScheduleJpa ps "
                    + "WHERE ps.surfaceApplicationId = :surfaceApplicationId AND ps.startDate > :date ORDER BY ps.startDate ASC", PlaylistJpa.class)
                    .setParameter("surfaceApplicationId", surfaceApplicationId).setParameter("date", selectedDate)
                    .setMaxResults(1).getResultList();
            return result.isEmpty() ? null : loadContents(result.get(0));
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<PlaylistScheduleJpa> getAllActiveSchedules(String firstCurrentDate, String lastCurrentDate) throws QException {
        try {
            return loadContents(entityManager.createQuery(ALL_ACTIVE_SCHEDULES, PlaylistScheduleJpa.class)
                    .setParameter("firstCurrentDate", firstCurrentDate).setParameter("lastCurrentDate", lastCurrentDate));
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Open at the start, closed at the end.
     */
    @Override
    public List<PlaylistScheduleJpa> getSchedulesWithStartDateBetweenDates(String startDate, String endDate) throws QException {
        // Example with "2015-03-01T00:00:00" and "2015-03-07T00:00:00": a schedule starting on the
        // 1st is left out, and one starting on the 7th is included.
        try {
            return loadContents(entityManager.createQuery("SELECT ps FROM PlaylistScheduleJpa ps "
                    + "WHERE ps.startDate > :startDate AND ps.startDate <= :endDate", PlaylistScheduleJpa.class)
                    .setParameter("startDate", startDate).setParameter("endDate", endDate));
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<PlaylistScheduleJpa> getActiveAndFutureSchedules(String currentDate) throws QException {
        try {
            // Matches schedules of every surface application that start after the date or are
            // active on it. A schedule that has already ended matches neither test and is left
            // out.
            return loadContents(entityManager.createQuery("SELECT ps FROM PlaylistScheduleJpa ps "
                    + "WHERE ps.startDate > :date OR " + ACTIVE_ON_DATE, PlaylistScheduleJpa.class)
                    .setParameter("date", currentDate));
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Loads the contents while the persistence context is open.
     */
    private List<PlaylistScheduleJpa> loadContents(TypedQuery<PlaylistScheduleJpa> query) {
        // A playlist shared by several schedules is one managed instance within the persistence
        // context, so its list is loaded only once.
        List<PlaylistScheduleJpa> result = query.getResultList();
        for (PlaylistScheduleJpa schedule : result) {
            loadContents(schedule.getPlaylist());
        }
        return result;
    }

    private PlaylistJpa loadContents(PlaylistJpa playlist) {
        // Calling size forces the one-to-many list to load. That relation is lazy by default in
        // JPA, so without this a caller outside the persistence context could fail when reading
        // the contents.
        playlist.getPlaylistContents().size();
        return playlist;
    }
}
