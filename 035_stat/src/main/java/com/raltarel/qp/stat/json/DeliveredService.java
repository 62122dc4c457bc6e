/*
 * Describes one delivered service for JSON: its id, name and outcome, the service point and staff
 * involved, and its start and end times. The times are written by DateTimeSerializer as yyyy-MM-dd
 * HH:mm:ss strings and read back with DateTimeDeserializer. The other properties use Jackson
 * defaults, with snake_case keys for service_point, start_time and end_time.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class DeliveredService {
    private Long id;
    private String name;
    private Outcome outcome;
    @JsonProperty("service_point")
    private ServicePoint servicePoint;
    private Staff staff;
    @JsonProperty("start_time")
    private Date startTime;
    @JsonProperty("end_time")
    private Date endTime;

    public DeliveredService() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public Outcome getOutcome() {
        return this.outcome;
    }

    /**
     * The written string holds whole seconds only and no zone, so its meaning depends on the
     * default time zone of the JVM that wrote it.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonProperty("start_time")
    public Date getStartTime() {
        return this.startTime;
    }

    /**
     * The parameter is named startTimeStamp but is stored in startTime; setter, getter and field
     * all share the start_time key.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonProperty("start_time")
    public void setStartTime(Date startTimeStamp) {
        this.startTime = startTimeStamp;
    }

    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonProperty("end_time")
    public Date getEndTime() {
        return this.endTime;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonProperty("end_time")
    public void setEndTime(Date endTimeStamp) {
        this.endTime = endTimeStamp;
    }

    @JsonProperty("service_point")
    public ServicePoint getServicePoint() {
        return this.servicePoint;
    }

    @JsonProperty("service_point")
    public void setServicePoint(ServicePoint servicePoint) {
        this.servicePoint = servicePoint;
    }

    public Staff getStaff() {
        return this.staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

}
