/*
 * Groups the session events of one staff member in one branch for JSON, under the keys branch,
 * staff and events.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class StaffSession {
    @JsonProperty("branch")
    private SmallBranch branch;
    private Staff staff;
    /**
     * Starts empty; setEvents stores the passed list itself, null included, and getEvents hands
     * that same list back.
     */
    private List<SessionEvent> events = new ArrayList<>();

    public StaffSession() {
    }

    @JsonProperty("branch")
    public void setBranch(SmallBranch branch) {
        this.branch = branch;
    }

    @JsonProperty("branch")
    public SmallBranch getBranch() {
        return this.branch;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Staff getStaff() {
        return this.staff;
    }

    public void setEvents(List<SessionEvent> events) {
        this.events = events;
    }

    public List<SessionEvent> getEvents() {
        return this.events;
    }
}
