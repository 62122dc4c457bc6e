/*
 * Statistics view of one appointment exchanged as JSON, with snake_case names for the customer and
 * time fields. Start and end times are Dates that go through DateTimeSerializer when written and
 * DateTimeDeserializer when read, so a value read from "2021-03-04 09:30:00" is that wall-clock
 * time in the JVM default time zone.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Appointment in statistics. The services list starts empty; times use the
 * "yyyy-MM-dd HH:mm:ss" format of DateTimeSerializer.
 */
public class Appointment {

    private Long id;
    private SmallBranch branch;
    private Resource resource;
    private List<Service> services = new ArrayList<Service>();
    /**
     * A field-level name renames the whole property, so getCustomerId and setCustomerId are bound
     * to customer_id too.
     */
    @JsonProperty("customer_id")
    private Long customerId;
    @JsonProperty("start_time")
    private Date startTime;
    @JsonProperty("end_time")
    private Date endTime;
    /**
     * A JSON value matching no AppointmentStatusEnum constant fails deserialization under
     * Jackson's default settings.
     */
    private AppointmentStatusEnum status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SmallBranch getBranch() {
        return branch;
    }

    public void setBranch(SmallBranch branch) {
        this.branch = branch;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    /**
     * The serializer sits on the getter and the deserializer on the setter, so each direction has
     * its own annotation and removing one changes only that direction.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    public Date getStartTime() {
        return startTime;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @JsonSerialize(using = DateTimeSerializer.class)
    public Date getEndTime() {
        return endTime;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public AppointmentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AppointmentStatusEnum status) {
        this.status = status;
    }
}
