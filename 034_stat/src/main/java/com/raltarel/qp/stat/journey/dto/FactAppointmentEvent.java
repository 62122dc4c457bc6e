/*
 * Carries one appointment event row. It records three moments (start, end and the event itself),
 * and each is held three ways: an Integer date key, an Integer time key and a Timestamp. Each
 * setter writes only its own field, so nothing here keeps the key pair and the timestamp of one
 * moment in agreement; the caller must set all three. Branch, event type, staff and resource
 * references are Long keys, while the appointment id is an Integer. The id itself comes from
 * StatTable.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

public class FactAppointmentEvent extends StatTable {

    private Long branchKey;
    private Integer appointmentId;
    private Integer startDateKey;
    private Integer startTimeKey;
    /**
     * Nothing ties this value to startDateKey and startTimeKey; the three are set independently.
     */
    private Timestamp startTimestamp;
    private Integer endDateKey;
    private Integer endTimeKey;
    private Timestamp endTimestamp;
    private Integer eventDateKey;
    private Integer eventTimeKey;
    private Timestamp eventTimestamp;
    private Long appointmentEventTypeKey;
    private Long staffKey;
    private Long resourceKey;
    /**
     * Kept as raw text; this class neither parses nor checks it.
     */
    private String jsonParams;
    /**
     * The constructor sets this to 0, so a new event starts with 0 rather than null.
     */
    private Integer appointmentTransactionAggregated;

    public FactAppointmentEvent() {
        // Only this field gets a default; every other field is null until set.
        appointmentTransactionAggregated = 0;
    }

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public Integer getStartDateKey() {
        return startDateKey;
    }

    public void setStartDateKey(Integer startDateKey) {
        this.startDateKey = startDateKey;
    }

    public Integer getStartTimeKey() {
        return startTimeKey;
    }

    public void setStartTimeKey(Integer startTimeKey) {
        this.startTimeKey = startTimeKey;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Integer getEndDateKey() {
        return endDateKey;
    }

    public void setEndDateKey(Integer endDateKey) {
        this.endDateKey = endDateKey;
    }

    public Integer getEndTimeKey() {
        return endTimeKey;
    }

    public void setEndTimeKey(Integer endTimeKey) {
        this.endTimeKey = endTimeKey;
    }

    public Timestamp getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Timestamp endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public Integer getEventDateKey() {
        return eventDateKey;
    }

    public void setEventDateKey(Integer eventDateKey) {
        this.eventDateKey = eventDateKey;
    }

    public Integer getEventTimeKey() {
        return eventTimeKey;
    }

    public void setEventTimeKey(Integer eventTimeKey) {
        this.eventTimeKey = eventTimeKey;
    }

    public Timestamp getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Timestamp eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public Long getAppointmentEventTypeKey() {
        return appointmentEventTypeKey;
    }

    public void setAppointmentEventTypeKey(Long appointmentEventTypeKey) {
        this.appointmentEventTypeKey = appointmentEventTypeKey;
    }

    public Long getStaffKey() {
        return staffKey;
    }

    public void setStaffKey(Long staffKey) {
        this.staffKey = staffKey;
    }

    public String getJsonParams() {
        return jsonParams;
    }

    public void setJsonParams(String jsonParams) {
        this.jsonParams = jsonParams;
    }

    public Integer getAppointmentTransactionAggregated() {
        return appointmentTransactionAggregated;
    }

    public void setAppointmentTransactionAggregated(Integer appointmentTransactionAggregated) {
        this.appointmentTransactionAggregated = appointmentTransactionAggregated;
    }

    public Long getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(Long resourceKey) {
        this.resourceKey = resourceKey;
    }


    /**
     * The log label for appointmentId is "appointmentKey", so search logs for that name. The three
     * timestamps and appointmentTransactionAggregated are left out, so matching a printed row
     * needs the date and time keys.
     */
    public String toString() {
        return "FactAppointmentEvent{" +
                "id=" + getId() +
                ", branchKey=" + branchKey +
                ", appointmentKey=" + appointmentId +
                ", startDateKey=" + startDateKey +
                ", startTimeKey=" + startTimeKey +
                ", endDateKey=" + endDateKey +
                ", endTimeKey=" + endTimeKey +
                ", eventDateKey=" + eventDateKey +
                ", eventTimeKey=" + eventTimeKey +
                ", appointmentEventTypeKey=" + appointmentEventTypeKey +
                ", staffKey=" + staffKey +
                ", resourceKey=" + resourceKey +
                ", jsonParams='" + jsonParams + '\'' +
                '}';
    }
}
