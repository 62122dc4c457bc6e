/*
 * Mutable record of one appointment event: what it concerns (branch, staff, resource, services,
 * customers), when it runs and happens, its status and free-form parameters. eventName is filled
 * from the type only by the one-argument constructor; the no-argument constructor and setEventType
 * leave it untouched, so after those the name is whatever was last set through setEventName. The
 * lists and the parameter map start empty and the getters return them directly, so callers can add
 * to them in place.
 */
package com.raltarel.qp.stat.event.journey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.stat.event.Branch;
import com.raltarel.qp.stat.json.Resource;
import com.raltarel.qp.stat.json.Staff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An appointment created, updated, cancelled or never arrived in central, or a generic event on
 * it. The event name is the type's name unless a generic event names itself.
 */
public class AppointmentEvent {

    public enum EventType {
        CREATED,
        UPDATED,
        CANCELLED,
        NEVER_ARRIVED,
        GENERIC
    }

    private EventType eventType;
    private String eventName;
    /**
     * Integer here, unlike the Long id of the statistics json Appointment.
     */
    private Integer origId;
    private Branch branch;
    private Staff staff;
    private Resource resource;
    private List<Service> services = new ArrayList<Service>();
    private List<Long> customerIds = new ArrayList<Long>();
    /**
     * Start, end and event timestamp stay as unparsed text, unlike the Date fields of the json
     * Appointment, so they must be parsed before they can fill those fields.
     */
    private String startTime;
    private String endTime;
    private String timestamp;
    /**
     * Status as free text; the json Appointment holds an AppointmentStatusEnum instead.
     */
    private String status;
    /**
     * Values are untyped Objects, so readers must check or cast each one.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();
    private Long eventIdInStat;

    public AppointmentEvent() {
    }

    public AppointmentEvent(EventType eventType) {
        this.eventType = eventType;
        // Sets the name from the enum constant, so CANCELLED gives "CANCELLED"; a null type throws
        // NullPointerException here.
        this.eventName = eventType.name();
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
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

    /**
     * Ids of the services, in the order of the services list. Not a JSON property of its own.
     */
    @JsonIgnore
    public List<Integer> getServiceIds() {
        // Builds a fresh list on each call, so changes to it never reach services; services with
        // ids 3 and 7 give [3, 7], a service with a null id adds a null entry, and after
        // setServices(null) the loop throws NullPointerException.
        List<Integer> serviceIds = new ArrayList<Integer>();
        for (Service service : services) {
            serviceIds.add(service.getId());
        }
        return serviceIds;
    }

    public List<Long> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(List<Long> customerIds) {
        this.customerIds = customerIds;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Long getEventIdInStat() {
        return eventIdInStat;
    }

    public void setEventIdInStat(Long eventIdInStat) {
        this.eventIdInStat = eventIdInStat;
    }

    @Override
    public String toString() {
        // Omits staff, resource, parameters and eventIdInStat.
        return "AppointmentEvent{" +
                "eventType=" + eventType +
                ", eventName='" + eventName + '\'' +
                ", origId=" + origId +
                ", branch=" + branch +
                ", services=" + services +
                ", customerIds=" + customerIds +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
