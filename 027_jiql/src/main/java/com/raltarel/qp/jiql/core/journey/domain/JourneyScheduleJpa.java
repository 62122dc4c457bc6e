/*
 * Maps one row of journey_schedules, which ties a journey through the non-null journey_id column
 * to an original service id for a date range. JourneyJpa holds no list of its schedules, so
 * schedules are written and removed on their own. The caller assigns ids, since no generator is
 * declared.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * When a journey is shown for a service. Dates are text such as "2015-03-01T00:00:00", compared
 * as text; a schedule without end date runs on.
 */
@Entity
@Table(name = "journey_schedules")
public class JourneyScheduleJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer serviceOrigId;
    private String startDate;
    private String endDate;
    private String modifyTime;
    private JourneyJpa journey;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "service_orig_id")
    public Integer getServiceOrigId() {
        return serviceOrigId;
    }

    public void setServiceOrigId(Integer serviceOrigId) {
        this.serviceOrigId = serviceOrigId;
    }

    /**
     * Because dates are compared as text, every value must use one fixed-width format. For
     * example, "2015-3-01" sorts after "2015-10-01" because '3' follows '1', although March comes
     * first.
     */
    @Column(name = "start_date")
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @Column(name = "end_date")
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Column(name = "modify_time")
    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Many schedules may share one journey. The join column is not nullable, so a schedule cannot
     * be stored without a journey.
     */
    @ManyToOne
    @JoinColumn(name = "journey_id", nullable = false)
    public JourneyJpa getJourney() {
        return journey;
    }

    public void setJourney(JourneyJpa journey) {
        this.journey = journey;
    }
}
