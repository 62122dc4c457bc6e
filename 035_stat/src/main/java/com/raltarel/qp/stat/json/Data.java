/*
 * Top-level JSON payload holding lists of branches, branch groups, appointments, visits, staff
 * sessions and service-point sessions. Jackson fills it through the setters and reads it through
 * the getters. The three multi-word lists use snake_case keys, and the others use their field
 * names as keys.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Data {

    /**
     * Every list starts empty, so a fresh Data serializes as empty arrays; the setters store the
     * passed reference as is, null included.
     */
    private List<Branch> branches = new ArrayList<>();
    @JsonProperty("branch_groups")
    private List<BranchGroup> branchGroups = new ArrayList<>();
    private List<Appointment> appointments = new ArrayList<>();
    private List<Visit> visits = new ArrayList<>();
    @JsonProperty("staff_sessions")
    private List<StaffSession> staffSessions = new ArrayList<>();
    @JsonProperty("service_point_sessions")
    private List<ServicePointSession> servicePointSessions = new ArrayList<>();

    public Data() {
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this object.
     */
    public List<Branch> getBranches() {
        return this.branches;
    }

    @JsonProperty("branch_groups")
    public void setBranchGroups(List<BranchGroup> branchGroups) {
        this.branchGroups = branchGroups;
    }

    @JsonProperty("branch_groups")
    public List<BranchGroup> getBranchGroups() {
        return this.branchGroups;
    }

    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
    }

    public List<Appointment> getAppointments() {
        return this.appointments;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    public List<Visit> getVisits() {
        return this.visits;
    }

    @JsonProperty("staff_sessions")
    public void setStaffSessions(List<StaffSession> staffSessions) {
        this.staffSessions = staffSessions;
    }

    @JsonProperty("staff_sessions")
    public List<StaffSession> getStaffSessions() {
        return this.staffSessions;
    }

    @JsonProperty("service_point_sessions")
    public void setServicePointSessions(List<ServicePointSession> servicePointSessions) {
        this.servicePointSessions = servicePointSessions;
    }

    @JsonProperty("service_point_sessions")
    public List<ServicePointSession> getServicePointSessions() {
        return this.servicePointSessions;
    }
}
