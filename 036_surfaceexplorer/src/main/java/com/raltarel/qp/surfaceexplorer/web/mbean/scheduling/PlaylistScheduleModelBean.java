/*
 * Keeps per-session state for the playlist scheduling view keyed by SurfaceApplication, and is
 * driven by PlaylistScheduleControllerBean. The controller loads server mappings with
 * updateScheduleMappings, records each edit once with cacheMapping, builds rows from
 * getAllMappingsForMonth and passes them back through setScheduleRows. After each load and each
 * edit, the loaded and edited mappings are fed together into the MappingHolder, so the find
 * methods include cached edits. Rows are paged five at a time.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;
import com.raltarel.qp.surfaceexplorer.util.scheduling.CollectionUtils;
import com.raltarel.qp.surfaceexplorer.util.scheduling.MappingHolder;
import com.raltarel.qp.surfaceexplorer.util.scheduling.MappingHolderImpl;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleRowComparator;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PlaylistScheduleModelBean {
    /**
     * Acts as the loaded flag: mappingsRetrieved is true exactly when this field is non-null.
     */
    private List<ScheduleMapping<SurfaceApplication>> scheduleMappings;

    /**
     * Edits since the last reset, in caching order; this is the list handed out for saving.
     */
    private final List<ScheduleMapping<SurfaceApplication>> allCachedMappings = new ArrayList<ScheduleMapping<SurfaceApplication>>();
    /**
     * Refilled by getAllMappingsForMonth from allCachedMappings for the requested month.
     * cacheMapping also appends here until the next refill.
     */
    private List<ScheduleMapping<SurfaceApplication>> monthCachedMappings = new ArrayList<ScheduleMapping<SurfaceApplication>>();

    private List<ScheduleRow<SurfaceApplication>> scheduleRows;

    private Integer selectedSurfaceId;
    private int selectedPlaylistId;

    private ScheduleNodeType selectedNodeType;

    private final MappingHolder<SurfaceApplication> mappingHolder = new MappingHolderImpl<SurfaceApplication>();

    /**
     * Five surfaces per page; surfaceListFromIndex advances in steps of five.
     */
    public final int MAX_ROWS = 5;
    private int surfaceListFromIndex = 0;

    public PlaylistScheduleModelBean() {
    }

    /**
     * Clears loaded data, edits, rows and paging, so the controller reloads on its next row
     * request. The selected surface, playlist and node type are kept.
     */
    public void reset() {
        scheduleMappings = null;
        scheduleRows = null;

        monthCachedMappings.clear();
        allCachedMappings.clear();

        surfaceListFromIndex = 0;
    }

    public boolean mappingsRetrieved() {
        boolean retrieved = false;
        if (scheduleMappings != null) {
            retrieved = true;
        }
        return retrieved;
    }

    public List<ScheduleMapping<SurfaceApplication>> getScheduleMappings() {
        return scheduleMappings;
    }

    /**
     * The holder is rebuilt only for a non-null list, and any edits cached before the load are
     * merged in.
     */
    public void updateScheduleMappings(List<ScheduleMapping<SurfaceApplication>> scheduleMappings) {
        this.scheduleMappings = scheduleMappings;

        if (scheduleMappings != null) {
            mappingHolder.reInitialize(scheduleMappings, allCachedMappings);
        }
    }

    /**
     * With 12 rows, index 0 gives rows 0..4, index 5 gives 5..9 and index 10 gives 10..11 through
     * the shorter subList. Five rows or fewer are returned as is. Each page is a view backed by
     * the stored list.
     */
    public List<ScheduleRow<SurfaceApplication>> getScheduleRows() {
        if (scheduleRows.size() > MAX_ROWS) {
            if (scheduleRows.size() > (surfaceListFromIndex + MAX_ROWS)) {
                return scheduleRows.subList(surfaceListFromIndex, surfaceListFromIndex + MAX_ROWS);
            } else {
                return scheduleRows.subList(surfaceListFromIndex, scheduleRows.size());
            }
        } else {
            return scheduleRows;
        }
    }

    public void next() {
        if (isNextAvailable()) {
            surfaceListFromIndex += MAX_ROWS;
        }
    }

    public void prev() {
        if (isPrevAvailable()) {
            surfaceListFromIndex -= MAX_ROWS;
        }
    }

    /**
     * At index 5 with 12 rows, 10 < 12 holds, so a further page exists; at index 10, 15 < 12
     * fails.
     */
    public boolean isNextAvailable() {
        return surfaceListFromIndex + MAX_ROWS < scheduleRows.size();
    }

    /**
     * From index 5, 0 >= 0 permits going back; from index 0 it does not.
     */
    public boolean isPrevAvailable() {
        return surfaceListFromIndex - MAX_ROWS >= 0;
    }

    /**
     * The comparator reorders the caller's list in place.
     */
    public void setScheduleRows(List<ScheduleRow<SurfaceApplication>> scheduleRows) {
        this.scheduleRows = scheduleRows;

        Collections.sort(this.scheduleRows, new ScheduleRowComparator());
    }

    /**
     * Appends to both lists with no duplicate check; the controller's isChanged guard keeps a
     * mapping from being cached twice. Rebuilding the holder afterwards is what makes the new
     * mapping findable.
     */
    public void cacheMapping(ScheduleMapping<SurfaceApplication> mappingToCache) {
        monthCachedMappings.add(mappingToCache);
        allCachedMappings.add(mappingToCache);

        mappingHolder.reInitialize(scheduleMappings, allCachedMappings);
    }

    public void setSelectedSurfaceId(Integer selectedSurfaceId) {
        this.selectedSurfaceId = selectedSurfaceId;
    }

    public int getSelectedPlaylistId() {
        return selectedPlaylistId;
    }

    public void setSelectedPlaylistId(int selectedPlaylistId) {
        this.selectedPlaylistId = selectedPlaylistId;
    }

    public ScheduleNodeType getSelectedNodeType() {
        return selectedNodeType;
    }

    /**
     * An EMPTY node forces the playlist id back to 0.
     */
    public void setSelectedNodeType(ScheduleNodeType selectedNodeType) {
        this.selectedNodeType = selectedNodeType;
        if (selectedNodeType.equals(ScheduleNodeType.EMPTY)) {
            setSelectedPlaylistId(0);
        }
    }

    public ScheduleMapping<SurfaceApplication> findMapping(SurfaceApplication mappingKey, Calendar startDate) {
        return mappingHolder.findMapping(mappingKey, startDate);
    }

    public ScheduleMapping<SurfaceApplication> findNextMapping(SurfaceApplication mappingKey, Calendar fromDate) {
        return mappingHolder.findNextMapping(mappingKey, fromDate);
    }

    public ScheduleMapping<SurfaceApplication> findPreviousMapping(SurfaceApplication mappingKey, Calendar fromDate) {
        return mappingHolder.findPreviousMapping(mappingKey, fromDate);
    }

    /**
     * Resolves the selected surface id through the holder.
     */
    public SurfaceApplication getSelectedSurface() {
        return mappingHolder.findMappingKey(selectedSurfaceId);
    }

    /**
     * Combines the month's edits with the loaded mappings into one set for the transformer.
     */
    public Set<ScheduleMapping<SurfaceApplication>> getAllMappingsForMonth(Calendar selectedDate) {
        monthCachedMappings = ScheduleUtils.filterForSelectedMonth(allCachedMappings, selectedDate);
        Set<ScheduleMapping<SurfaceApplication>> monthMappings = CollectionUtils.union(monthCachedMappings, scheduleMappings);

        return monthMappings;
    }

    /**
     * Returns the field itself, so later edits and a reset are seen through it.
     */
    public List<ScheduleMapping<SurfaceApplication>> getMappingsToSave() {
        return allCachedMappings;
    }
}
