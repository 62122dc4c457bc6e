/*
 * Statistics record of one mark, linking it to a service, service point, staff member and queue,
 * with a type given by the nested MarkType. Mark time and service start time are Dates that go
 * through DateTimeSerializer when written and DateTimeDeserializer when read, and multi-word
 * properties take snake_case JSON names from field annotations.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Mark set on a visit while a service was delivered, with where, by whom and when.
 */
public class Mark {

    private Long id;
    private String name;
    /**
     * A field-level name, so getMarkType and setMarkType are bound to mark_type too.
     */
    @JsonProperty("mark_type")
    private MarkType markType;
    /**
     * The json Service of this package, not the journey Service used by AppointmentEvent.
     */
    private Service service;
    @JsonProperty("service_point")
    private ServicePoint servicePoint;
    private Staff staff;
    private Queue queue;
    @JsonProperty("mark_time")
    private Date markTime;
    @JsonProperty("service_start_time")
    private Date serviceStartTime;

    /**
     * Type of a mark.
     */
    public static class MarkType {

        /**
         * The nested type is static, so Jackson can build it from JSON on its own, without an
         * enclosing Mark instance.
         */
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MarkType getMarkType() {
        return markType;
    }

    public void setMarkType(MarkType markType) {
        this.markType = markType;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public ServicePoint getServicePoint() {
        return servicePoint;
    }

    public void setServicePoint(ServicePoint servicePoint) {
        this.servicePoint = servicePoint;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Queue getQueue() {
        return queue;
    }

    public void setQueue(Queue queue) {
        this.queue = queue;
    }

    /**
     * A Date read through DateTimeDeserializer always has zero milliseconds, because its pattern
     * stops at seconds.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    public Date getMarkTime() {
        return markTime;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    public void setMarkTime(Date markTime) {
        this.markTime = markTime;
    }

    @JsonSerialize(using = DateTimeSerializer.class)
    public Date getServiceStartTime() {
        return serviceStartTime;
    }

    /**
     * Same deserializer as markTime, so both times are read in the JVM default time zone.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    public void setServiceStartTime(Date serviceStartTime) {
        this.serviceStartTime = serviceStartTime;
    }
}
