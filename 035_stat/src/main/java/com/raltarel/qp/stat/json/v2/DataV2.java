/*
 * Holds one batch of statistics inside a v2 message. It lists branches, branch groups,
 * appointments, visits, staff sessions and service-point sessions. Each list starts empty, so a
 * key missing from the JSON yields an empty list rather than null. Visits use VisitV2, while the
 * other element types are shared with the v1 json package.
 */
package com.raltarel.qp.stat.json.v2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.json.BranchGroup;
import com.raltarel.qp.stat.json.ServicePointSession;
import com.raltarel.qp.stat.json.StaffSession;

import java.util.ArrayList;
import java.util.List;

public class DataV2 {

	/**
	 * No annotation, so the keys "branches", "appointments" and "visits" come from the accessor
	 * names; the two-word lists need explicit snake_case keys.
	 */
	private List<Branch> branches = new ArrayList<Branch>();

	@JsonProperty("branch_groups")
	private List<BranchGroup> branchGroups = new ArrayList<BranchGroup>();

	/**
	 * These batch-level appointments sit beside the appointment each VisitV2 carries; nothing in
	 * this class links the two.
	 */
	private List<Appointment> appointments = new ArrayList<Appointment>();
	
	private List<VisitV2> visits = new ArrayList<VisitV2>();
	
	@JsonProperty("staff_sessions")
	private List<StaffSession> staffSessions = new ArrayList<StaffSession>();

	@JsonProperty("service_point_sessions")
	private List<ServicePointSession> servicePointSessions = new ArrayList<ServicePointSession>();

	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}

	public List<Branch> getBranches() {
		return branches;
	}

	@JsonProperty("branch_groups")
	public void setBranchGroups(List<BranchGroup> branchGroups) {
		this.branchGroups = branchGroups;
	}

	@JsonProperty("branch_groups")
	public List<BranchGroup> getBranchGroups() {
		return branchGroups;
	}

	public void setAppointments(List<Appointment> appointments) {
		this.appointments = appointments;
	}

	public List<Appointment> getAppointments() {
		return appointments;
	}

	/**
	 * Stores the given reference without copying. A JSON null replaces the empty default with
	 * null, so readers cannot rely on the list being present.
	 */
	public void setVisits(List<VisitV2> visits) {
		this.visits = visits;
	}

	public List<VisitV2> getVisits() {
		return visits;
	}

	@JsonProperty("staff_sessions")
	public void setStaffSessions(List<StaffSession> staffSessions) {
		this.staffSessions = staffSessions;
	}

	@JsonProperty("staff_sessions")
	public List<StaffSession> getStaffSessions() {
		return staffSessions;
	}

	@JsonProperty("service_point_sessions")
	public void setServicePointSessions(List<ServicePointSession> servicePointSessions) {
		this.servicePointSessions = servicePointSessions;
	}

	@JsonProperty("service_point_sessions")
	public List<ServicePointSession> getServicePointSessions() {
		return servicePointSessions;
	}
}
