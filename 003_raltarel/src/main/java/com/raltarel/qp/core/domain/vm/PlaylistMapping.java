/*
 * Maps a row of mcm_playlist_mapping that links one Program, held in the field playlist, to one
 * SurfaceApplication for a period. Both links are plain many-to-one joins with no cascade, so the
 * program and the surface application must already be saved or be saved separately. Start and end
 * are Calendars stored as timestamps, and the modify time is a Date.
 */
package com.raltarel.qp.core.domain.vm;

import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.se.SurfaceApplication;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Schedules a playlist on a surface application from a start date to an optional end date.
 */
@Entity
@Table(name = "mcm_playlist_mapping")
public class PlaylistMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the 'mcm_playlist_mappings' row of id_gen, reserved 50 at a time.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "mcm_playlist_mappings", allocationSize = 50)
    private Integer id;

    /**
     * The field is named playlist but its column is program_id, so JPQL uses playlist while SQL
     * uses program_id.
     */
    @ManyToOne
    @JoinColumn(name = "program_id")
    private Program playlist;

    @ManyToOne
    @JoinColumn(name = "surface_application_id")
    private SurfaceApplication surfaceApplication;

    /**
     * Nothing here checks that the start comes before the end.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Calendar startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Calendar endDate;

    /**
     * Not set automatically, so callers must update it when they change the mapping.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modify_time")
    private Date modifyTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Program getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Program playlist) {
        this.playlist = playlist;
    }

    public SurfaceApplication getSurfaceApplication() {
        return surfaceApplication;
    }

    public void setSurfaceApplication(SurfaceApplication surfaceApplication) {
        this.surfaceApplication = surfaceApplication;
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
