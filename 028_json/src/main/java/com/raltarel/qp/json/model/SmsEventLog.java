/*
 * Flat record of SMS event fields with no behaviour or validation.
 */
package com.raltarel.qp.json.model;

/**
 * One SMS event as posted to SmsEventLogServlet, a row of dim_fact_sms (POJO).
 */
public class SmsEventLog {

    /**
     * The field names and accessors such as getBranch_id keep their underscores. Bean-based
     * serializers therefore see property names like branch_id that match snake_case keys, and
     * renaming a getter renames the property.
     */
    private Integer branch_id;
    /**
     * Whole numbers, not dates: date_id and time_id are kept as given, with no conversion from
     * calendar values here.
     */
    private Integer date_id;
    private Integer time_id;
    private String phone_number;
    private String email;
    private String event;
    private String role;
    private String staff_name;
    private String track_id;

    public Integer getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(Integer branch_id) {
        this.branch_id = branch_id;
    }

    public Integer getDate_id() {
        return date_id;
    }

    public void setDate_id(Integer date_id) {
        this.date_id = date_id;
    }

    public Integer getTime_id() {
        return time_id;
    }

    public void setTime_id(Integer time_id) {
        this.time_id = time_id;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStaff_name() {
        return staff_name;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }

    public String getTrack_id() {
        return track_id;
    }

    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }
}
