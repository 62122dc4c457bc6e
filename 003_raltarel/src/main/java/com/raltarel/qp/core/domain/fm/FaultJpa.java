/*
 * Maps one row of the fault table: a reported event's title, severity, data and times, with the
 * branch and unit it came from. Because it implements Fault, an instance can be passed wherever a
 * Fault is expected. The JPA provider fills the fields, and callers read and write them only
 * through the getters and setters.
 */
package com.raltarel.qp.core.domain.fm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "fault")
public class FaultJpa implements Serializable, Fault {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the 'faults' row of the id_gen table, reserved 50 at a time, so consecutive
     * faults need not get consecutive ids.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "faults", allocationSize = 50)
    private Integer id;

    @Column(name = "event_title")
    private String eventTitle;

    @Column(name = "severity_level")
    private Integer severityLevel;

    @Lob
    @Column(name = "event_data")
    private String eventData;

    @Column(name = "branch_id")
    private Integer branchId;

    @Column(name = "unit_id")
    private Long unitId;

    /**
     * Both event times are stored as plain strings. The entity does no parsing or format checking,
     * so their format is whatever the writer passes in, and ordering by them is textual.
     */
    @Column(name = "event_time")
    private String eventTime;

    @Column(name = "branch_event_time")
    private String branchEventTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public Integer getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(Integer severityLevel) {
        this.severityLevel = severityLevel;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getBranchEventTime() {
        return branchEventTime;
    }

    public void setBranchEventTime(String branchEventTime) {
        this.branchEventTime = branchEventTime;
    }
}
