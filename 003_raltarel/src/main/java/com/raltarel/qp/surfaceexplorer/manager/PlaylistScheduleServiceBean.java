/*
 * Builds a month view of playlist schedules for channel-player surfaces and writes edited
 * schedules back. getScheduling loads the stored mappings for the month of the selected date and
 * converts them. It then adds an empty row for each channel-player surface that has none, plus
 * each surface's first mapping after the month end. updateScheduling turns changed rows back into
 * stored mappings, saving or removing them, then bumps the playlist and media configuration
 * timestamps and posts one internal event. The addedSurfaces field carries state from
 * populateWithMappings to populateWithSurfaces, so within one call they must run in that order.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.PlaylistScheduleDao;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class PlaylistScheduleServiceBean implements PlaylistScheduleService {
    private SurfaceApplicationDao surfaceApplicationDao;
    private PlaylistScheduleDao playlistScheduleDao;
    /**
     * Surface ids that already have a mapping in the current month view; reset at the start of
     * each getScheduling call and filled before populateWithSurfaces reads it.
     */
    private Set<Integer> addedSurfaces;
    private MessageSender messageSender;
    private ConfigurationTimestampManager configurationTimestampManager;


    @Override
    public List<ScheduleMapping<SurfaceApplication>> getScheduling(Calendar selectedDate) throws QException {
        // A fresh set per call, so surfaces recorded by an earlier request do not suppress empty
        // rows now.
        addedSurfaces = new HashSet<Integer>();
        List<ScheduleMapping<SurfaceApplication>> scheduleMappings = new ArrayList<ScheduleMapping<SurfaceApplication>>();

        Calendar startDate = createStartOfMonth(selectedDate);
        // The end bound is midnight at the start of the last day of the month, not the month's
        // final instant.
        Calendar endDate = createEndOfMonth(selectedDate);

        // Retrieve mappings
        List<PlaylistMapping> playlistMappings = playlistScheduleDao.getScheduling(startDate, endDate);
        // Must run before populateWithSurfaces, because it fills addedSurfaces, which decides
        // which surfaces get an empty row.
        populateWithMappings(playlistMappings, scheduleMappings);

        // Retrieve surfaces with a channel player
        List<SurfaceApplication> mediaDisplayApplications = surfaceApplicationDao.getAllSurfacesWithChannelPlayer();
        populateWithSurfaces(mediaDisplayApplications, scheduleMappings, endDate);

        // List order is the stored month mappings first, then per surface an optional empty row
        // followed by an optional later mapping.
        return scheduleMappings;
    }

    @Override
    public void updateScheduling(List<ScheduleMapping<SurfaceApplication>> scheduling) throws QException {
        ArrayList<Integer> changedPlaylistMappingIds = new ArrayList<Integer>();
        ArrayList<Integer> deletedPlaylistMappingIds = new ArrayList<Integer>();
        HashSet<Integer> uniqueSurfaceIds = new HashSet<Integer>();

        // Only rows flagged as changed are written; unchanged rows are skipped even if another row
        // for the same surface changed.
        for (ScheduleMapping<SurfaceApplication> scheduleMapping : scheduling) {
            if (scheduleMapping.isChanged()) {
                PlaylistMapping playlistMapping = createPlaylistMapping(scheduleMapping);
                //If playlist is set, save as new/updated mapping.
                if (playlistMapping.getPlaylist() != null) {
                    // A row with a playlist is saved as new or updated; the recorded id is read
                    // from the mapping that saveMapping returns.
                    playlistMapping = playlistScheduleDao.saveMapping(playlistMapping);
                    changedPlaylistMappingIds.add(playlistMapping.getId());
                } else if (playlistMapping.getId() != null) {
                    //If playlist has been removed, delete mapping.
                    playlistScheduleDao.removeMapping(playlistMapping);
                    deletedPlaylistMappingIds.add(playlistMapping.getId());
                }
                // Reached for every changed row, including one with neither playlist nor id, which
                // persists nothing but still triggers the timestamp update below. The mapping key
                // must be set, or this dereference fails.
                uniqueSurfaceIds.add(playlistMapping.getSurfaceApplication().getId());
            }
        }
        // Timestamps and the event both come after all rows are persisted, with timestamps first.
        updateTimestampsForPlayLists(uniqueSurfaceIds);
        sendPlaylistSchedulesUpdateMessage(changedPlaylistMappingIds, deletedPlaylistMappingIds, uniqueSurfaceIds);
    }

    /**
     * Marks playlist and media agent configuration as updated once, whatever the number of
     * surfaces, and only when at least one changed row was seen.
     */
    private void updateTimestampsForPlayLists(HashSet<Integer> uniqueSurfaceIds) throws QException {
        //mark playlist and media configuration as updated when any surface schedule changed
        if (!uniqueSurfaceIds.isEmpty()) {
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.PLAYLIST);
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.MEDIA);
        }
    }


    /**
     * Posts one UPDATE_PLAYLIST_SCHEDULES event carrying saved ids, deleted ids and affected
     * surface ids; nothing is sent when no row was saved or deleted, even if surface ids were
     * collected. Example: two saves and one delete on one surface send id lists of two and one and
     * a surface set of one.
     */
    private void sendPlaylistSchedulesUpdateMessage(ArrayList<Integer> changedPlaylistMappingIds, ArrayList<Integer> deletedPlaylistMappingIds, HashSet<Integer> uniqueSurfaceIds) throws QException {
        if (changedPlaylistMappingIds.size() > 0 || deletedPlaylistMappingIds.size() > 0) {
            QPEvent eventPlaylistScheduleUpdate = new QPEvent("UPDATE_PLAYLIST_SCHEDULES",
                    EventType.CUSTOMER_JOURNEY);

            eventPlaylistScheduleUpdate.setParameter("playlistSchedules", changedPlaylistMappingIds);
            eventPlaylistScheduleUpdate.setParameter("playlistSchedulesDeleted", deletedPlaylistMappingIds);
            eventPlaylistScheduleUpdate.setParameter("surfaceApps", uniqueSurfaceIds);
            messageSender.sendObjectMessage(MessageDestination.INTERNAL,
                    eventPlaylistScheduleUpdate);
        }
    }

    private Calendar createStartOfMonth(Calendar selectedDate) {
        // Built from Calendar.getInstance, so it uses the default time zone rather than the one of
        // selectedDate.
        Calendar startDate = Calendar.getInstance();
        startDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), 1, 0, 0, 0);
        // Needed because set(year, month, day, h, m, s) leaves the current time's millisecond
        // field in place.
        startDate.set(Calendar.MILLISECOND, 0);
        return startDate;
    }

    private Calendar createEndOfMonth(Calendar selectedDate) {
        Calendar endDate = Calendar.getInstance();

        // The last day comes from selectedDate's own calendar, so a leap-year February gives day
        // 29 and April gives day 30.
        endDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        return endDate;
    }

    /**
     * Goes through the mappings from persistence to populate the schedule
     * mappings, and keep track of which surfaces have been added at the same
     * time
     */
    protected void populateWithMappings(List<PlaylistMapping> playlistMappings,
                                        List<ScheduleMapping<SurfaceApplication>> scheduleMappings) {
        // Mappings are handled
        for (PlaylistMapping playlistMapping : playlistMappings) {
            ScheduleMapping<SurfaceApplication> scheduleMapping = createScheduleMapping(playlistMapping);
            scheduleMappings.add(scheduleMapping);

            // A surface with several mappings this month is stored once in the set and so gets no
            // empty row.
            addedSurfaces.add(playlistMapping.getSurfaceApplication().getId());
        }
    }

    /**
     * Go through all media display applications, add an empty mapping for
     * surfaces without a mapping, and retrieve the first mapping after the end
     * of the selected interval for each surface application, if it exists.
     */
    protected void populateWithSurfaces(List<SurfaceApplication> mediaDisplayApplications,
                                        List<ScheduleMapping<SurfaceApplication>> scheduleMappings, Calendar endDate) throws QException {
        for (SurfaceApplication application : mediaDisplayApplications) {
            if (!addedSurfaces.contains(application.getId())) {
                // The empty row carries only the surface as key; if it comes back flagged as
                // changed without a playlist, updateScheduling persists nothing for it.
                ScheduleMapping<SurfaceApplication> mapping = new ScheduleMapping<SurfaceApplication>();
                mapping.setMappingKey(application);
                scheduleMappings.add(mapping);
            }
            // Look in future for the next schedule
            PlaylistMapping laterMapping = playlistScheduleDao.getFirstAfterDate(application, endDate);

            // Queried for every surface, including ones that already had month mappings, so a
            // surface may contribute both kinds; at most one later mapping per surface is added.
            if (laterMapping != null) {
                ScheduleMapping<SurfaceApplication> mappingInFuture = createScheduleMapping(laterMapping);
                scheduleMappings.add(mappingInFuture);
            }
        }
    }

    /**
     * Copies id, dates, surface and playlist into the view type; createPlaylistMapping does the
     * reverse.
     */
    protected ScheduleMapping<SurfaceApplication> createScheduleMapping(PlaylistMapping playlistMapping) {
        ScheduleMapping<SurfaceApplication> scheduleMapping = new ScheduleMapping<SurfaceApplication>();
        scheduleMapping.setId(playlistMapping.getId());
        scheduleMapping.setStartDate(playlistMapping.getStartDate());
        scheduleMapping.setEndDate(playlistMapping.getEndDate());
        scheduleMapping.setMappingKey(playlistMapping.getSurfaceApplication());
        scheduleMapping.setScheduleValue(playlistMapping.getPlaylist());
        return scheduleMapping;
    }

    protected PlaylistMapping createPlaylistMapping(ScheduleMapping<SurfaceApplication> scheduleMapping) {
        PlaylistMapping playlistMapping = new PlaylistMapping();
        playlistMapping.setId(scheduleMapping.getId());
        playlistMapping.setStartDate(scheduleMapping.getStartDate());
        playlistMapping.setEndDate(scheduleMapping.getEndDate());
        playlistMapping.setSurfaceApplication(scheduleMapping.getMappingKey());
        // The schedule value must be a Program or null, otherwise this cast throws
        // ClassCastException.
        playlistMapping.setPlaylist((Program) scheduleMapping.getScheduleValue());
        return playlistMapping;
    }

    @EJB
    public void setSurfaceApplicationDao(SurfaceApplicationDao surfaceApplicationDao) {
        this.surfaceApplicationDao = surfaceApplicationDao;
    }

    @EJB
    public void setPlaylistScheduleDao(PlaylistScheduleDao playlistScheduleDao) {
        this.playlistScheduleDao = playlistScheduleDao;
    }

    @EJB
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @EJB
    public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
        this.configurationTimestampManager = configurationTimestampManager;
    }
}
