/*
 * Drives the playlist scheduling view by turning user actions on a selected surface and day into
 * edits of ScheduleMapping objects held in PlaylistScheduleModelBean. Mappings are loaded from
 * PlaylistScheduleService once per model reset, on the first request for rows or paging state.
 * Each action finds the mapping on or before the selected day and changes its value or end date.
 * It marks that mapping changed and caches it in the model the first time, then rebuilds the rows
 * for the selected month through the transformer. The isChanged check before each cacheMapping
 * keeps a mapping from entering the cache lists twice.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.vm.ScheduleValue;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.PlaylistScheduleService;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleRuleHandler;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleRuleHandlerImpl;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleTransformer;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleTransformerImpl;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.faces.event.ActionEvent;

public class PlaylistScheduleControllerBean implements ScheduleController<SurfaceApplication, Program> {
    private PlaylistScheduleModelBean playlistScheduleModelBean;

    private DateControllerBean dateControllerBean;
    private DateModelBean dateModelBean;

    private final ScheduleTransformer<SurfaceApplication> scheduleTransformer = new ScheduleTransformerImpl<SurfaceApplication>();
    /**
     * Decides whether a new start can be merged into a neighbouring mapping instead of creating a
     * new one.
     */
    private final ScheduleRuleHandler scheduleRuleHandler = new ScheduleRuleHandlerImpl();

    private PlaylistScheduleService playlistScheduleService;
    private MediaChannelManagerRemote mediaChannelManager;

    public PlaylistScheduleControllerBean() {
    }

    /**
     * Loads mappings lazily, so the first render after a model reset still has rows.
     */
    public List<ScheduleRow<SurfaceApplication>> getScheduleRows() throws QException {
        retrieveMappingsWhenNoCached();

        return playlistScheduleModelBean.getScheduleRows();
    }

    /**
     * Runs only while the model holds no loaded list. If the service returns null, the model stays
     * unloaded and the next call queries again.
     */
    protected void retrieveMappingsWhenNoCached() throws QException {
        if (!playlistScheduleModelBean.mappingsRetrieved()) {
            Calendar selectedDate = dateModelBean.getSelectedDate();
            List<ScheduleMapping<SurfaceApplication>> scheduleMappings = playlistScheduleService.getScheduling(selectedDate);

            playlistScheduleModelBean.updateScheduleMappings(scheduleMappings);
            updateScheduleRows();
        }
    }

    /**
     * Rows cover the loaded mappings plus this month's edits, laid over the timeline; the model
     * sorts them when they are set.
     */
    protected void updateScheduleRows() {
        Calendar selectedDate = dateModelBean.getSelectedDate();
        Set<ScheduleMapping<SurfaceApplication>> scheduleMappings = playlistScheduleModelBean.getAllMappingsForMonth(selectedDate);

        List<TimelineDay> timeline = dateControllerBean.getTimeline();
        List<ScheduleRow<SurfaceApplication>> scheduleRows = scheduleTransformer.createScheduleRows(scheduleMappings, timeline, dateModelBean.getSelectedDate());
        playlistScheduleModelBean.setScheduleRows(scheduleRows);
    }

    /**
     * Loads first because the model's check reads the row count, and rows exist only after they
     * have been built.
     */
    public boolean isNextAvailable() throws QException {
        retrieveMappingsWhenNoCached();
        return playlistScheduleModelBean.isNextAvailable();
    }

    /**
     * Needs no load, because it compares only the page index with zero.
     */
    public boolean isPrevAvailable() {
        return playlistScheduleModelBean.isPrevAvailable();
    }

    public ScheduleValue getSelectedScheduleValue() {
        ScheduleValue selectedPlaylist = null;
        ScheduleMapping<SurfaceApplication> selectedMapping = getSelectedMapping();
        if (selectedMapping != null) {
            selectedPlaylist = selectedMapping.getScheduleValue();
        }

        return selectedPlaylist;
    }

    /**
     * Returns null when no surface is selected or the node is EMPTY. Otherwise it prefers a
     * mapping that starts on the selected day and falls back to findPreviousMapping.
     */
    public ScheduleMapping<SurfaceApplication> getSelectedMapping() {
        ScheduleMapping<SurfaceApplication> mapping = null;
        SurfaceApplication selectedSurfaceApplication = playlistScheduleModelBean.getSelectedSurface();

        if (selectedSurfaceApplication != null && !ScheduleNodeType.EMPTY.equals(playlistScheduleModelBean.getSelectedNodeType())) {
            Calendar selectedDate = dateControllerBean.createDateForSelectedDay();

            mapping = playlistScheduleModelBean.findMapping(selectedSurfaceApplication, selectedDate);
            if (mapping == null) {
                mapping = playlistScheduleModelBean.findPreviousMapping(selectedSurfaceApplication, selectedDate);
            }
        }

        return mapping;
    }

    @Override
    public void setStartOnSelectedDay(ActionEvent actionEvent) throws QException {
        SurfaceApplication surfaceApplication = playlistScheduleModelBean.getSelectedSurface();
        // Null when no playlist has the selected id.
        Program playlist = findPlaylist(playlistScheduleModelBean.getSelectedPlaylistId());
        Calendar selectedDate = dateControllerBean.createDateForSelectedDay();

        ScheduleNodeType selectedNodeType = playlistScheduleModelBean.getSelectedNodeType();

        if (ScheduleNodeType.START.equals(selectedNodeType)) {
            removeMappingIfExists(surfaceApplication, selectedDate);
        } else if (ScheduleNodeType.CONTINUE.equals(selectedNodeType) || ScheduleNodeType.END.equals(selectedNodeType)) {
            updateEndDateForPrevious(surfaceApplication, selectedDate);
        }

        createNewOrMergeMapping(selectedDate, surfaceApplication, playlist);

        updateScheduleRows();
    }

    /**
     * Does not delete the mapping; it clears its value and marks it changed. The mapping therefore
     * stays in the list that getMappingsToSave returns.
     */
    protected void removeMappingIfExists(SurfaceApplication surfaceApplication, Calendar selectedDate) {
        ScheduleMapping<SurfaceApplication> mappingToRemove = playlistScheduleModelBean.findMapping(surfaceApplication, selectedDate);

        if (mappingToRemove != null) {
            mappingToRemove.setScheduleValue(null);
            if (!mappingToRemove.isChanged()) {
                mappingToRemove.setChanged(true);
                playlistScheduleModelBean.cacheMapping(mappingToRemove);
            }
        }
    }

    /**
     * The end date comes from a second call to createDateForSelectedDay rather than from shifting
     * selectedDate, which the caller still uses afterwards. A selected day of the 15th gives an
     * end date of the 14th.
     */
    protected void updateEndDateForPrevious(SurfaceApplication surfaceApplication, Calendar selectedDate) {
        ScheduleMapping<SurfaceApplication> mappingToUpdate = playlistScheduleModelBean.findMapping(surfaceApplication, selectedDate);
        if (mappingToUpdate == null) {
            mappingToUpdate = playlistScheduleModelBean.findPreviousMapping(surfaceApplication, selectedDate);
        }
        Calendar endDate = dateControllerBean.createDateForSelectedDay();
        ScheduleUtils.decreaseByOneDay(endDate);

        mappingToUpdate.setEndDate(endDate);
        if (!mappingToUpdate.isChanged()) {
            mappingToUpdate.setChanged(true);
            playlistScheduleModelBean.cacheMapping(mappingToUpdate);
        }
    }

    /**
     * Neighbour flags are read before mergeIfPossible runs. Afterwards, a neighbour whose flag the
     * merge switched on is cached once, while one that was already changed is not cached again.
     */
    protected void createNewOrMergeMapping(Calendar selectedDate, SurfaceApplication surfaceApplication, Program playlist) {
        ScheduleMapping<SurfaceApplication> nextMapping = playlistScheduleModelBean.findNextMapping(surfaceApplication, selectedDate);
        ScheduleMapping<SurfaceApplication> previousMapping = playlistScheduleModelBean.findPreviousMapping(surfaceApplication, selectedDate);

        boolean nextMappingChanged = false;
        if (nextMapping != null) {
            nextMappingChanged = nextMapping.isChanged();
        }
        boolean previousMappingChanged = false;
        if (previousMapping != null) {
            previousMappingChanged = previousMapping.isChanged();
        }

        boolean merged = scheduleRuleHandler.mergeIfPossible(selectedDate, playlist, previousMapping, nextMapping);

        if (merged) {
            if (nextMapping != null && !nextMappingChanged && nextMapping.isChanged()) {
                playlistScheduleModelBean.cacheMapping(nextMapping);
            }
            if (previousMapping != null && !previousMappingChanged && previousMapping.isChanged()) {
                playlistScheduleModelBean.cacheMapping(previousMapping);
            }
        } else {
            // No merge was possible, so a new mapping starts on the selected day and is marked
            // changed like every other edit.
            ScheduleMapping<SurfaceApplication> newMapping = new ScheduleMapping<SurfaceApplication>(selectedDate, surfaceApplication, playlist);
            newMapping.setChanged(true);

            if (nextMapping != null) {
                // The start date is cloned because decreaseByOneDay shifts the date it is given.
                // The new mapping ends the day before the next one starts: a next mapping starting
                // on the 20th gives an end of the 19th. Without a next mapping, no end date is
                // set.
                Calendar endDate = (Calendar) nextMapping.getStartDate().clone();
                ScheduleUtils.decreaseByOneDay(endDate);
                newMapping.setEndDate(endDate);//new end date
            }

            playlistScheduleModelBean.cacheMapping(newMapping);
        }
    }

    /**
     * Ends the covering mapping on the selected day itself, whereas setStartOnSelectedDay ends the
     * earlier mapping the day before. Choosing the 15th gives an end of the 15th.
     */
    public void setEndOnSelectedDay(ActionEvent actionEvent) throws QException {
        SurfaceApplication surfaceApplication = playlistScheduleModelBean.getSelectedSurface();
        Calendar selectedDate = dateControllerBean.createDateForSelectedDay();

        ScheduleMapping<SurfaceApplication> mapping = playlistScheduleModelBean.findMapping(surfaceApplication, selectedDate);
        if (mapping == null) {
            mapping = playlistScheduleModelBean.findPreviousMapping(surfaceApplication, selectedDate);
        }

        mapping.setEndDate(selectedDate);

        if (!mapping.isChanged()) {
            mapping.setChanged(true);
            playlistScheduleModelBean.cacheMapping(mapping);
        }

        updateScheduleRows();
    }

    /**
     * Clears the value of the mapping found as in getSelectedMapping instead of removing it, so
     * the mapping stays cached for saving.
     */
    public void removeAddedOnSelectedDay(ActionEvent actionEvent) throws QException {
        SurfaceApplication surfaceApplication = playlistScheduleModelBean.getSelectedSurface();
        Calendar selectedDate = dateControllerBean.createDateForSelectedDay();

        ScheduleMapping<SurfaceApplication> mapping = playlistScheduleModelBean.findMapping(surfaceApplication, selectedDate);
        if (mapping == null) {
            mapping = playlistScheduleModelBean.findPreviousMapping(surfaceApplication, selectedDate);
        }

        mapping.setScheduleValue(null);

        if (!mapping.isChanged()) {
            mapping.setChanged(true);
            playlistScheduleModelBean.cacheMapping(mapping);
        }

        updateScheduleRows();
    }

    /**
     * Fetches the full playlist list from the remote manager on each call and returns the first
     * entry whose id matches, or null.
     */
    private Program findPlaylist(int id) throws QException {
        Program playlist = null;
        List<Program> allPlaylists = mediaChannelManager.getAllPlaylists();

        for (Program pl : allPlaylists) {
            if (pl.getId().equals(id)) {
                playlist = pl;
                break;
            }
        }

        return playlist;
    }

    /**
     * Wired from outside; the two date beans supply the selected day and the timeline.
     */
    public void setPlaylistScheduleModelBean(PlaylistScheduleModelBean playlistScheduleModelBean) {
        this.playlistScheduleModelBean = playlistScheduleModelBean;
    }

    public void setDateControllerBean(DateControllerBean dateControllerBean) {
        this.dateControllerBean = dateControllerBean;
    }

    public void setDateModelBean(DateModelBean dateModelBean) {
        this.dateModelBean = dateModelBean;
    }

    /**
     * The service beans are injected as EJBs.
     */
    @EJB
    public void setPlaylistScheduleService(PlaylistScheduleService playlistScheduleService) {
        this.playlistScheduleService = playlistScheduleService;
    }

    @EJB
    public void setMediaChannelManager(MediaChannelManagerRemote mediaChannelManager) {
        this.mediaChannelManager = mediaChannelManager;
    }
}
