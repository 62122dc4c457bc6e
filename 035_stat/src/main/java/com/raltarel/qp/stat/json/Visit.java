/*
 * Holds one visit record as read from or written to JSON by Jackson, with no logic of its own:
 * each setter stores its value and each getter returns it unchanged. Fields tied to snake_case
 * keys carry @JsonProperty on the field and on both accessors, so all three agree on the key. The
 * rest take their keys from the accessor names. A visit carries its branch, customer attributes,
 * five free-text custom values, an optional appointment, its events and its marks.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Visit {

    @JsonProperty("branch")
    private SmallBranch branch;

    private GenderEnum gender;

    private Language langauge;

    @JsonProperty("vip_level")
    private int vipLevel;

    @JsonProperty("ticket_id")
    private String ticketId;

    @JsonProperty("custom_1")
    private String custom1;

    @JsonProperty("custom_2")
    private String custom2;

    @JsonProperty("custom_3")
    private String custom3;

    @JsonProperty("custom_4")
    private String custom4;

    @JsonProperty("custom_5")
    private String custom5;

    private Appointment appointment;

    /**
     * Starts as an empty list, so a visit whose JSON lacks "events" still returns a non-null list.
     * A JSON null or a setEvents(null) call replaces it with null.
     */
    private List<VisitEvent> events = new ArrayList<VisitEvent>();

    /**
     * Has no initializer, unlike events, so getMarks returns null when the JSON has no "marks"
     * key; callers must check for null.
     */
    private List<Mark> marks;

    @JsonProperty("branch")
    public SmallBranch getBranch() {
        return branch;
    }

    @JsonProperty("branch")
    public void setBranch(SmallBranch branch) {
        this.branch = branch;
    }

    public GenderEnum getGender() {
        return gender;
    }

    public void setGender(GenderEnum gender) {
        this.gender = gender;
    }

    public Language getLangauge() {
        return langauge;
    }

    public void setLangauge(Language langauge) {
        this.langauge = langauge;
    }

    @JsonProperty("vip_level")
    public int getVipLevel() {
        return vipLevel;
    }

    @JsonProperty("vip_level")
    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    @JsonProperty("ticket_id")
    public String getTicketId() {
        return ticketId;
    }

    @JsonProperty("ticket_id")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    @JsonProperty("custom_1")
    public String getCustom1() {
        return custom1;
    }

    @JsonProperty("custom_1")
    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    @JsonProperty("custom_2")
    public String getCustom2() {
        return custom2;
    }

    @JsonProperty("custom_2")
    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    @JsonProperty("custom_3")
    public String getCustom3() {
        return custom3;
    }

    @JsonProperty("custom_3")
    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    @JsonProperty("custom_4")
    public String getCustom4() {
        return custom4;
    }

    @JsonProperty("custom_4")
    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    @JsonProperty("custom_5")
    public String getCustom5() {
        return custom5;
    }

    @JsonProperty("custom_5")
    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    /**
     * Returns the stored list itself, so anything a caller adds or removes changes this visit's
     * events.
     */
    public List<VisitEvent> getEvents() {
        return events;
    }

    public void setEvents(List<VisitEvent> events) {
        this.events = events;
    }

    public List<Mark> getMarks() {
        return marks;
    }

    public void setMarks(List<Mark> marks) {
        this.marks = marks;
    }

}
