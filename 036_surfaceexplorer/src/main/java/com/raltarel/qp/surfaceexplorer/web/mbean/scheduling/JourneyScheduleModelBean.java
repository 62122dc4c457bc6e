/*
 * Holds per-session state for a journey scheduling view keyed by ServiceJpa: mappings loaded from
 * the server, mappings edited locally, the built rows and the current selection. A caller loads
 * mappings through updateScheduleMappings, records edits with cacheMapping, asks
 * getAllMappingsForMonth for what to render and hands the built rows back through setScheduleRows.
 * After each load and each edit, the MappingHolder is rebuilt from the loaded and edited mappings
 * together, so the find methods see cached edits. Rows are shown ten at a time through next and
 * prev.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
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

public class JourneyScheduleModelBean {
    /**
     * Null until loaded, and mappingsRetrieved reads this null check as the loaded flag. A null
     * list from the loader therefore keeps the bean unloaded.
     */
    private List<ScheduleMapping<ServiceJpa>> scheduleMappings;

    /**
     * Every mapping cached since the last reset, in caching order; getMappingsToSave returns this
     * list as is.
     */
    private final List<ScheduleMapping<ServiceJpa>> allCachedMappings = new ArrayList<ScheduleMapping<ServiceJpa>>();
    /**
     * Replaced with a filtered copy each time getAllMappingsForMonth runs. Between those calls it
     * may also hold edits from other months, because cacheMapping appends without filtering.
     */
    private List<ScheduleMapping<ServiceJpa>> monthCachedMappings = new ArrayList<ScheduleMapping<ServiceJpa>>();

    private List<ScheduleRow<ServiceJpa>> scheduleRows;

    private Integer selectedServiceId;
    private int selectedJourneyId;

    private ScheduleNodeType selectedNodeType;

    private final MappingHolder<ServiceJpa> mappingHolder = new MappingHolderImpl<ServiceJpa>();

    /**
     * Page size for getScheduleRows; serviceListFromIndex moves in steps of this value.
     */
    public final int MAX_ROWS = 10;
    private int serviceListFromIndex = 0;

    public JourneyScheduleModelBean() {
    }

    /**
     * Returns the bean to the unloaded state so the next load fetches again. The selection fields
     * are left as they are.
     */
    public void reset() {
        scheduleMappings = null;
        scheduleRows = null;

        monthCachedMappings.clear();
        allCachedMappings.clear();

        serviceListFromIndex = 0;
    }

    public boolean mappingsRetrieved() {
        boolean retrieved = false;
        if (scheduleMappings != null) {
            retrieved = true;
        }
        return retrieved;
    }

    public List<ScheduleMapping<ServiceJpa>> getScheduleMappings() {
        return scheduleMappings;
    }

    /**
     * The holder is rebuilt from the loaded list plus the cached edits, so edits made before this
     * load stay visible to the find methods. A null list skips the rebuild.
     */
    public void updateScheduleMappings(List<ScheduleMapping<ServiceJpa>> scheduleMappings) {
        this.scheduleMappings = scheduleMappings;

        if (scheduleMappings != null) {
            mappingHolder.reInitialize(scheduleMappings, allCachedMappings);
        }
    }

    /**
     * Returns one page as a subList view of the sorted rows. With 23 rows, index 0 gives rows
     * 0..9, index 10 gives 10..19 and index 20 gives 20..22. Ten rows or fewer come back whole.
     * Rows must have been set first.
     */
    public List<ScheduleRow<ServiceJpa>> getScheduleRows() {
        if (scheduleRows.size() > MAX_ROWS) {
            if (scheduleRows.size() > (serviceListFromIndex + MAX_ROWS)) {
                return scheduleRows.subList(serviceListFromIndex, serviceListFromIndex + MAX_ROWS);
            } else {
                return scheduleRows.subList(serviceListFromIndex, scheduleRows.size());
            }
        } else {
            return scheduleRows;
        }
    }

    public void next() {
        if (isNextAvailable()) {
            serviceListFromIndex += MAX_ROWS;
        }
    }

    public void prev() {
        if (isPrevAvailable()) {
            serviceListFromIndex -= MAX_ROWS;
        }
    }

    /**
     * True while another page starts before the end: at index 10 with 23 rows, 20 < 23 holds, but
     * at index 20, 30 < 23 fails.
     */
    public boolean isNextAvailable() {
        return serviceListFromIndex + MAX_ROWS < scheduleRows.size();
    }

    /**
     * From index 10, 0 >= 0 allows going back; from index 0 it does not.
     */
    public boolean isPrevAvailable() {
        return serviceListFromIndex - MAX_ROWS >= 0;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too.
     */
    public void setScheduleRows(List<ScheduleRow<ServiceJpa>> scheduleRows) {
        this.scheduleRows = scheduleRows;

        Collections.sort(this.scheduleRows, new ScheduleRowComparator());
    }

    /**
     * Appends to both caches, then rebuilds the holder so the find methods can see the edit. There
     * is no duplicate check, so caching one mapping twice lists it twice.
     */
    public void cacheMapping(ScheduleMapping<ServiceJpa> mappingToCache) {
        monthCachedMappings.add(mappingToCache);
        allCachedMappings.add(mappingToCache);

        mappingHolder.reInitialize(scheduleMappings, allCachedMappings);
    }

    public void setSelectedServiceId(Integer selectedServiceId) {
        this.selectedServiceId = selectedServiceId;
    }

    public int getSelectedJourneyId() {
        return selectedJourneyId;
    }

    public void setSelectedJourneyId(int selectedJourneyId) {
        this.selectedJourneyId = selectedJourneyId;
    }

    public ScheduleNodeType getSelectedNodeType() {
        return selectedNodeType;
    }

    /**
     * Selecting an EMPTY node also resets the journey id to 0.
     */
    public void setSelectedNodeType(ScheduleNodeType selectedNodeType) {
        this.selectedNodeType = selectedNodeType;
        if (selectedNodeType.equals(ScheduleNodeType.EMPTY)) {
            setSelectedJourneyId(0);
        }
    }

    public ScheduleMapping<ServiceJpa> findMapping(ServiceJpa mappingKey, Calendar startDate) {
        return mappingHolder.findMapping(mappingKey, startDate);
    }

    public ScheduleMapping<ServiceJpa> findNextMapping(ServiceJpa mappingKey, Calendar fromDate) {
        return mappingHolder.findNextMapping(mappingKey, fromDate);
    }

    public ScheduleMapping<ServiceJpa> findPreviousMapping(ServiceJpa mappingKey, Calendar fromDate) {
        return mappingHolder.findPreviousMapping(mappingKey, fromDate);
    }

    /**
     * Looks up the selected id through the holder rather than through any separate list of
     * services.
     */
    public ServiceJpa getSelectedService() {
        return mappingHolder.findMappingKey(selectedServiceId);
    }

    /**
     * Refilters the edited mappings to the month of selectedDate and stores them as
     * monthCachedMappings. It then joins them with the loaded mappings into a single set.
     */
    public Set<ScheduleMapping<ServiceJpa>> getAllMappingsForMonth(Calendar selectedDate) {
        monthCachedMappings = ScheduleUtils.filterForSelectedMonth(allCachedMappings, selectedDate);
        Set<ScheduleMapping<ServiceJpa>> monthMappings = CollectionUtils.union(monthCachedMappings, scheduleMappings);

        return monthMappings;
    }

    /**
     * Returns the field itself, not a copy, so reset clears what a caller holds.
     */
    public List<ScheduleMapping<ServiceJpa>> getMappingsToSave() {
        return allCachedMappings;
    }
}
