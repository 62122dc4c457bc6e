/*
 * Maps a row of vm_service_mapping that links a ServiceJpa to a VerticalMessage for a period
 * between a start date and an end date. It has the same shape as PlaylistMapping: two many-to-one
 * joins without cascade, Calendar timestamps for the period and a Date modify time.
 */
package com.raltarel.qp.core.domain.vm;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;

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
 * Schedules a journey for a service from a start date to an optional end date.
 */
@Entity
@Table(name = "vm_service_mapping")
public class ServiceMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the 'vm_service_mappings' row of id_gen, reserved in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "vm_service_mappings", allocationSize = 50)
    private Integer id;

    /**
     * Both joins are nullable by default, so a mapping can be saved with either side missing. No
     * cascade is declared, so the referenced rows must already exist.
     */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private ServiceJpa service;

    @ManyToOne
    @JoinColumn(name = "vertical_message_id")
    private VerticalMessage verticalMessage;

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
     * Kept up to date by callers, since nothing here sets it on save.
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

    public ServiceJpa getService() {
        return service;
    }

    public void setService(ServiceJpa service) {
        this.service = service;
    }

    public VerticalMessage getVerticalMessage() {
        return verticalMessage;
    }

    public void setVerticalMessage(VerticalMessage verticalMessage) {
        this.verticalMessage = verticalMessage;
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
