/*
 * Carries one scheduling row between the scheduling views and the code that stores it. The key
 * type is left open, so the same class serves different kinds of key. Every field is read and
 * written only through plain getters and setters.
 */
package com.raltarel.qp.surfaceexplorer.manager.domain;

import com.raltarel.qp.core.domain.vm.ScheduleValue;

import java.io.Serializable;
import java.util.Calendar;

/**
 * What is scheduled for a key (a service or a surface application) from a start date to an optional end date, as edited in the scheduling views; changed marks an edit not yet stored.
 *
 * @param <K> the type of the key
 */
public class ScheduleMapping<K> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private Calendar startDate;

    private Calendar endDate;

    private K mappingKey;

    private ScheduleValue scheduleValue;

    /**
     * Starts false in both constructors and changes only through setChanged. No other setter sets
     * it, so a caller that edits a field must also flag the edit if it should count.
     */
    private boolean changed;

    public ScheduleMapping() {
    }

    /**
     * Leaves id and endDate null, so a mapping built here has no end until setEndDate is called.
     */
    public ScheduleMapping(Calendar startDate, K mappingKey, ScheduleValue scheduleValue) {
        this.startDate = startDate;
        this.mappingKey = mappingKey;
        this.scheduleValue = scheduleValue;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public K getMappingKey() {
        return mappingKey;
    }

    public void setMappingKey(K mappingKey) {
        this.mappingKey = mappingKey;
    }

    public ScheduleValue getScheduleValue() {
        return scheduleValue;
    }

    public void setScheduleValue(ScheduleValue scheduleValue) {
        this.scheduleValue = scheduleValue;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
