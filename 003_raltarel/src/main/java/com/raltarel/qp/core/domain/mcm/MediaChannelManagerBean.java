/*
 * Manages playlists (Program), their slides, links and playlist schedules (PlaylistMapping). It
 * works through a JPA EntityManager on the qp_central unit, as a stateless bean with remote and
 * local views. Reads run plain JPQL queries, and most writes turn any RuntimeException into a
 * QException through QExceptionUtil. Playlist create, update and delete flush to the database
 * before they send an INTERNAL JMS event naming the playlist, so a write that fails at flush sends
 * no event. An update also refreshes the modify time of the playlist's current and future
 * schedules and reports playlist and media configuration changes to the timestamp manager.
 */
package com.raltarel.qp.core.domain.mcm;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Remote(MediaChannelManagerRemote.class)
@Local(MediaChannelManager.class)
public class MediaChannelManagerBean implements MediaChannelManager, MediaChannelManagerRemote {
	Logger logger = LoggerFactory.getLogger(MediaChannelManagerBean.class);

	/**
	 * Injected by the container; setEntityManager lets code running outside the container supply
	 * one instead.
	 */
	@PersistenceContext(unitName = "qp_central")
	EntityManager em;

    /*
	 * Used for notify changes always trough events-stream
	 */
	@EJB
	private MessageSender messageSender;

	/**
	 * Told after each playlist update, once for the PLAYLIST group and once for the MEDIA group.
	 */
	@EJB
	private ConfigurationTimestampManager configurationTimestampManager;

    /**
     * Holds the JPQL text once getActiveAndFutureScheduleIdsSql builds it; it is shared by all
     * bean instances and never rebuilt.
     */
    private static String ACTIVE_AND_FUTURE_SCHEDULES = null;

    public void setEntityManager(EntityManager em) {
        this.em = em;
    }

    /**
     * MediaChannelManagerRemote implementation
     */

    public List<Program> getAllPlaylists() throws QException {
        List<Program> playlists = new ArrayList<Program>();
            // Every Program is returned, sorted by name; the list built on the line above is
            // replaced by the query result.
            playlists = em.createQuery("select p from Program p order by p.name").getResultList();
        return playlists;
    }

    /**
     * Fetch and return playList in accord to specified id.
     *
     * @return playlist or null if not found.
     */
    public Program fetchPlaylist(Integer playlistId) throws QException {
        // Runtime failures other than NoResultException are not wrapped here and reach the caller
        // unchanged.
        Query query = em.createQuery("select pl from Program pl where pl.id=:id").setParameter("id", playlistId);

        try {
            return (Program) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public Program fetchPlaylistByName(String playlistName) throws QException {
        Query query = em.createQuery("select p from Program p WHERE lower(p.name)=:name");
        // Both sides are lower-cased, so "Lobby" finds a stored "LOBBY". A null name throws
        // NullPointerException here, outside the try, so it is not wrapped.
        query.setParameter("name", playlistName.toLowerCase());
        try {
            return (Program) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public com.raltarel.qp.api.connectors.dto.Program fetchPlaylistByUnitId(String unitId) throws QException {
        List<Program> playlists = new ArrayList<Program>();
        // The query takes no parameter: the result is the first Program in name order, or an empty
        // DTO when there are none.
        playlists = em.createQuery("select p from Program p order by p.name").getResultList();
        if(!playlists.isEmpty() && null!=playlists.get(0)){
            Program p=playlists.get(0);
            com.raltarel.qp.api.connectors.dto.Program apiProgram = new com.raltarel.qp.api.connectors.dto.Program(p.getId(), p.getName(),
                    p.getDescription(), null, p.getModifyTime());

            List<com.raltarel.qp.api.connectors.dto.Slide> slides = new ArrayList<com.raltarel.qp.api.connectors.dto.Slide>();
            for (Slide s : p.getSlides()) {
                // Each entity slide is copied field by field into the connector DTO, keeping the
                // order of the program's slide collection.
                com.raltarel.qp.api.connectors.dto.Slide apiSlide = new com.raltarel.qp.api.connectors.dto.Slide(s.getId(), s.getUrl(),
                        s.getPlayOrder(), s.getPosition(), s.getFileType(), s.getTimeToDisplay());
                slides.add(apiSlide);
            }
            apiProgram.setSlides(slides);
            return apiProgram;
        }else{
            return new com.raltarel.qp.api.connectors.dto.Program();
        }
    }

    public void createLink() throws QException {
        try {
            Link link = new Link();
            link.setUrl("http://");
            em.persist(link);
            em.flush();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Link> getAllLinks() throws QException {
        // Highest id first.
        return em.createQuery("select l from Link l order by l.id desc").getResultList();
    }

    public void updateLink(Link currentLink) throws QException {
        try {
            Link existingLink = null;
            if (currentLink.getId() != null) {
                existingLink = em.find(Link.class, currentLink.getId());
            }
            if (existingLink == null) {
                List<String> params = new ArrayList<String>();
                params.add("" + currentLink.getUrl());
            }
            // merge copies the given link's state onto a managed instance; the argument itself
            // stays detached.
            em.merge(currentLink);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    public void deleteLink(final Integer linkId) throws QException {
        try {
            // em.find returns null for an unknown id, and a null id raises
            // IllegalArgumentException; either failure ends up wrapped as a QException.
            Link existingLink = em.find(Link.class, linkId);
            if (existingLink == null) {
                List<String> params = new ArrayList<String>();
                params.add("" + linkId);
            }
            em.remove(existingLink);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    public Program createPlaylist(Program playlist) throws QException {
        try {
            // Names are compared case-insensitively, so "News" is rejected when "NEWS" exists,
            // with E2051 naming the existing program.
            Program existingProgram = fetchPlaylistByName(playlist.getName());
            if (existingProgram != null) {
                throw new QException(QExceptionCode.E2051, new String[] { Program.class.getSimpleName(), existingProgram.getName() });
            }
            playlist.setModifyTime(new Date());
            // merge returns the managed copy; the method returns that copy, not the caller's
            // object.
            playlist = em.merge(playlist);
            // Flushing writes the insert now, so a database failure is wrapped and thrown before
            // any event is sent.
            em.flush();

            sendPlaylistChangeMessage("UPDATE_PLAYLIST", playlist.getId());
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
        return playlist;
    }

    public Program updatePlaylist(Program playlist) throws QException {
        try {
            Program existingProgramWithSameName = fetchPlaylistByName(playlist.getName());
            // A same-name match is an error only when it belongs to a different id. Renaming
            // program 7 from "news" to "News" finds program 7 itself and is allowed.
            if (null != existingProgramWithSameName && !existingProgramWithSameName.getId().equals(playlist.getId())) {
                // With duplicate names, allow update if only case differs
                // (Program is equal with itself)
                throw new QException(QExceptionCode.E2051,
                        new String[] { Program.class.getSimpleName(), existingProgramWithSameName.getName() });
            }
            playlist.setModifyTime(new Date());
            playlist = em.merge(playlist);
            em.flush();

            // Runs after the flush so the schedule updates follow the stored playlist.
            updateModifyTimeForSchedules(playlist.getId());

            sendPlaylistChangeMessage("UPDATE_PLAYLIST", playlist.getId());

            // Notify agents that configuration has changed.
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.PLAYLIST);
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.MEDIA);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
        return playlist;
    }

    /**
     * Update modify-time for all active and future schedules of the given
     * program. Active and future schedules are those with given program, and
     * that have a start-date or end-date that is yesterday or later, or no
     * end-date (i.e. lasting forever).
     *
     * @param playlistId
     */
    protected void updateModifyTimeForSchedules(Integer playlistId) throws QException {
        // Bulk JPQL updates go straight to the database and bypass the persistence context, so
        // PlaylistMapping entities already loaded here keep their old modifyTime.
        try {
            // Find active and future schedules that use the given playlist
            TypedQuery<Integer> selectQuery = em.createQuery(getActiveAndFutureScheduleIdsSql(), Integer.class);
            selectQuery.setParameter("playlistId", playlistId);
            Calendar yesterday = Calendar.getInstance();
            // Subtracts 86,400,000 ms (24 h). Called at 10:00, a schedule that ended at 12:00 the
            // day before still counts; one that ended two days ago does not, unless its start date
            // is within the window.
            yesterday.setTimeInMillis(yesterday.getTimeInMillis() - 24 * 60 * 60 * 1000);
            selectQuery.setParameter("firstStartDate", yesterday);

            List<Integer> affectedSchedules = selectQuery.getResultList();
            if (affectedSchedules != null) {
                // Update the modify-time
                String updateStr = "UPDATE PlaylistMapping SET modifyTime = :now WHERE id = :scheduleId";

                // One timestamp is shared by all schedules updated in this call.
                Date now = new Date();
                // Each id gets its own UPDATE statement, so n matching schedules cost one select
                // plus n updates.
                for (Integer scheduleId : affectedSchedules) {
                    Query updateQuery = em.createQuery(updateStr);
                    updateQuery.setParameter("now", now);
                    updateQuery.setParameter("scheduleId", scheduleId);
                    updateQuery.executeUpdate();
                }
            }
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * create or return an sql string that select ids for all active and future
     * schedules. Active and future schedules are those that have a start-date
     * or end-date that is first start date or later, or no end-date (i.e.
     * lasting forever).
     */
    private String getActiveAndFutureScheduleIdsSql() {
        // The string is built on first use and then reused for every call.
        if (null == ACTIVE_AND_FUTURE_SCHEDULES) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT pm.id ");
            sb.append("FROM PlaylistMapping pm ");
            sb.append("WHERE pm.playlist.id = :playlistId ");
            // A schedule matches if it starts or ends on or after the cutoff, or has no end date.
            // One that started last month and ends next week matches through its end date.
            sb.append("AND (pm.startDate >= :firstStartDate  ");
            sb.append("OR pm.endDate >= :firstStartDate  ");
            sb.append("OR pm.endDate IS NULL) ");

            ACTIVE_AND_FUTURE_SCHEDULES = sb.toString();
        }
        return ACTIVE_AND_FUTURE_SCHEDULES;
    }

    /**
     * Sends a {@link MessageDestination#INTERNAL} Jms message about a
     * playlist change.
     *
     * @param messageName
     * @param playlistId
     * @throws QException
     */
    private void sendPlaylistChangeMessage(String messageName, Integer playlistId) throws QException {
        // The event carries only the playlist id under the key "playlist"; the message name tells
        // receivers whether it was an update or a delete.
        QPEvent staffEvent = new QPEvent(messageName, EventType.CUSTOMER_JOURNEY);
        staffEvent.setParameter("playlist", playlistId);
        messageSender.sendObjectMessage(MessageDestination.INTERNAL, staffEvent);
    }

    public void deletePlaylist(final Integer playlistId) throws QException {
        try {
            Program playlist = em.find(Program.class, playlistId);
            em.remove(playlist);
            // The delete is flushed first, so the DELETE_PLAYLIST event is sent only after the
            // database accepted it.
            em.flush();

            sendPlaylistChangeMessage("DELETE_PLAYLIST", playlistId);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Program> getPlaylistsWithFile(final String imageName) throws QException {
        List<Slide> slides = null;
        // A null or empty name skips the query and yields an empty list.
        if (null != imageName && !"".equals(imageName)) {
            Query query = em.createQuery("SELECT slide FROM Slide slide WHERE slide.url LIKE :keyword");
            // Substring match: "logo.png" finds a slide whose URL is "media/logo.png".
            query.setParameter("keyword", "%" + imageName + "%");
            slides = query.getResultList();
        }
        if (slides == null) {
            return new ArrayList<Program>();
        }
        List<Program> programs = new ArrayList<Program>();
        for (Slide slide : slides) {
            // List.contains keeps each program once even when several of its slides match, so
            // uniqueness rests on Program's equals.
            if (!programs.contains(slide.getProgram())) {
                programs.add(slide.getProgram());
            }
        }
        return programs;
    }

    public void deleteSlide(Integer slideId) throws QException {
        Slide existingSlide = em.find(Slide.class, slideId);
        if (existingSlide == null) {
            // A missing slide raises E2051 with the slide id. Nothing in this method wraps
            // RuntimeExceptions.
            throw new QException(QExceptionCode.E2051, new String[] { Slide.class.getSimpleName(), slideId.toString() });
        }

        // The slide is detached from both sides of the program association before removal.
        existingSlide.getProgram().getSlides().remove(existingSlide);
        existingSlide.setProgram(null);
        em.flush(); // to avoid constraint violation
        em.remove(existingSlide);
    }

    public Slide updateSlide(Slide slide) throws QException {
        Slide existingSlide = em.find(Slide.class, slide.getId());
        if (existingSlide == null) {

            // E2050 with the slide id when no slide has that id. A null id makes em.find throw
            // IllegalArgumentException instead.
            throw new QException(QExceptionCode.E2050, new String[] { Slide.class.getSimpleName(), slide.getId().toString() });
        }
        // The returned managed copy, not the argument, reflects the stored state.
        slide = em.merge(slide);
        return slide;
    }

    public Slide createSlide(Slide slide) throws QException {
        Slide existingSlide = em.find(Slide.class, slide.getId());
        // E2051 when the id is already taken. A null id makes em.find throw
        // IllegalArgumentException before this check.
        if (existingSlide != null) {

            throw new QException(QExceptionCode.E2051, new String[] { Slide.class.getSimpleName(), slide.getId().toString() });
        }
        slide = em.merge(slide);
        return slide;
    }

    public List<Integer> findPlaylists(List<Integer> surfaceApplicationIdList, Calendar now) throws QException {
        List<Integer> result = new ArrayList<Integer>();
        // A null or empty id list returns an empty list without running a query with an empty IN
        // clause.
        if (null != surfaceApplicationIdList && !surfaceApplicationIdList.isEmpty()) {
            try {
                // Only the end date decides activity, so schedules that start later also count.
                // One playlist id appears once per matching mapping, so duplicates are possible.
                String queryString = "SELECT pm.playlist.id FROM PlaylistMapping pm WHERE pm.surfaceApplication.id IN (:surfaceApplicationIdList)" +
                        " AND (pm.endDate >= :now OR pm.endDate IS NULL) ";
                TypedQuery<Integer> query = em.createQuery(queryString, Integer.class);
                query.setParameter("surfaceApplicationIdList", surfaceApplicationIdList);
                query.setParameter("now", now);
                result = query.getResultList();
            } catch (RuntimeException e) {
                throw QExceptionUtil.createQException(e);
            }
        }
        return result;
    }

    public List<PlaylistMapping> findPlaylistSchedules(List<Integer> playlistIdList, Calendar now) throws QException {
        List<PlaylistMapping> playlistMappings = new ArrayList<PlaylistMapping>();
        // Same rules as findPlaylists: no query for a null or empty list, and activity means an
        // end date at or after now, or none.
        if (null != playlistIdList && !playlistIdList.isEmpty()) {
            try {
                String queryString = "SELECT pm FROM PlaylistMapping pm WHERE pm.playlist.id IN (:playlistIdList)" +
                        " AND (pm.endDate >= :now OR pm.endDate IS NULL) ";
                TypedQuery<PlaylistMapping> query = em.createQuery(queryString, PlaylistMapping.class);
                query.setParameter("playlistIdList", playlistIdList);
                query.setParameter("now", now);
                return query.getResultList();
            } catch (RuntimeException e) {
                throw QExceptionUtil.createQException(e);
            }
        }
        return playlistMappings;
    }

    /**
     * Finds all surfaces that are getting the given playlist on an active
     * schedule. An active schedule is a schedule with end-date in the future,
     * or schedules without end-date (i.e. lasting forever).
     *
     * @param playlistId
     * @param now
     * @throws QException
     */
    public List<Integer> findActiveSurfacesByPlaylist(Integer playlistId, Calendar now) throws QException {
        try {
            // One surface id per matching mapping, so a surface with two active schedules for the
            // playlist appears twice.
            String queryString = "SELECT pm.surfaceApplication.id FROM PlaylistMapping pm WHERE pm.playlist.id = :playlistId " +
                    " AND (pm.endDate >= :now OR pm.endDate IS NULL)";
            TypedQuery<Integer> query = em.createQuery(queryString, Integer.class);
            query.setParameter("playlistId", playlistId);
            query.setParameter("now", now);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /*
    Returns a List of Surfaces linked to a specific active schedule
     */
    public List<Integer> findActiveSurfacesByPlaylistSchedule(Integer playlistScheduleId, Calendar now) throws QException {
        try {
            // Returns at most the surface of that one schedule, or an empty list when it has ended
            // or does not exist.
            String queryString = "SELECT pm.surfaceApplication.id FROM PlaylistMapping pm WHERE pm.id = :playlistScheduleId " +
                    " AND (pm.endDate >= :now OR pm.endDate IS NULL)";
            TypedQuery<Integer> query = em.createQuery(queryString, Integer.class);
            query.setParameter("playlistScheduleId", playlistScheduleId);
            query.setParameter("now", now);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    public List<PlaylistMapping> findAllPlaylistSchedules() throws QException {
        try {
            // Every schedule, with no date filter.
            String ql = "SELECT pm FROM PlaylistMapping pm";
            TypedQuery<PlaylistMapping> query = em.createQuery(ql, PlaylistMapping.class);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void deleteAllSlides() throws QException {
        try {
            // A bulk delete of every slide, run directly in the database; it skips entity
            // lifecycle handling and leaves loaded program slide collections unchanged.
            String ql = "DELETE FROM Slide";
            Query query = em.createQuery(ql);
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

}
