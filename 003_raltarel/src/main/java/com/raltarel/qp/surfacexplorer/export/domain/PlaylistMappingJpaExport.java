/*
 * Flattens a playlist mapping into serializable values. The playlist and the surface application
 * are replaced by their names, while the dates and modify time are taken as the mapping returns
 * them. The no-argument constructor and the setters let the values be filled back in one by one.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.vm.PlaylistMapping;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Export form of a playlist schedule; playlist and surface application are named.
 */
public class PlaylistMappingJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String programName;

    private String surfaceName;

    private Calendar startDate;

    private Calendar endDate;

    private Date modifyTime;

    public PlaylistMappingJpaExport() {
    }

    /**
     * A null mapping fails with a NullPointerException on the first getter.
     */
    public PlaylistMappingJpaExport(PlaylistMapping mapping) {
        // Either reference may be null. The name is then null too, instead of the constructor
        // failing, so an export can hold a mapping with no playlist or no application.
        this.programName = mapping.getPlaylist() != null ? mapping.getPlaylist().getName() : null;
        this.surfaceName = mapping.getSurfaceApplication() != null ? mapping.getSurfaceApplication().getName() : null;
        this.startDate = mapping.getStartDate();
        this.endDate = mapping.getEndDate();
        this.modifyTime = mapping.getModifyTime();
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public String getSurfaceName() {
        return surfaceName;
    }

    public void setSurfaceName(String surfaceName) {
        this.surfaceName = surfaceName;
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
