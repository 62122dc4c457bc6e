/*
 * Holds one v2 visit record bound to JSON by Jackson, with plain accessors and no logic. It has
 * the keys of Visit with three differences: the language key comes from getLanguage/setLanguage as
 * "language", "vip_level" is kept as a String, and events are VisitEventV2. Snake_case keys are
 * declared on the field and both accessors.
 */
package com.raltarel.qp.stat.json.v2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.GenderEnum;
import com.raltarel.qp.stat.json.Language;
import com.raltarel.qp.stat.json.Mark;
import com.raltarel.qp.stat.json.SmallBranch;

import java.util.ArrayList;
import java.util.List;

public class VisitV2 {

	@JsonProperty("branch")
	private SmallBranch branch;

	private GenderEnum gender;

	private Language language;

	@JsonProperty("vip_level")
	private String vipLevel;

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
	 * Starts empty, so a visit without "events" returns an empty list; the list returned is the
	 * stored one, not a copy.
	 */
	private List<VisitEventV2> events = new ArrayList<VisitEventV2>();

	/**
	 * Not initialized, so getMarks returns null when "marks" is absent.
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

	public Language getLanguage() {
		return language;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in language, which
	 * getLanguage returns.
	 */
	public void setLanguage(Language langauge) {
		this.language = langauge;
	}

	@JsonProperty("vip_level")
	public String getVipLevel() {
		return vipLevel;
	}

	@JsonProperty("vip_level")
	public void setVipLevel(String vipLevel) {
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

	public List<VisitEventV2> getEvents() {
		return events;
	}

	public void setEvents(List<VisitEventV2> events) {
		this.events = events;
	}

	public List<Mark> getMarks() {
		return marks;
	}

	public void setMarks(List<Mark> marks) {
		this.marks = marks;
	}

}
