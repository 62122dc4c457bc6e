/*
 * Visit dimension record on top of StatTable, one instance per visit. It holds branch origin id,
 * timestamp, origin id, ticket id, VIP level, gender, language, appointment id and five free text
 * fields. Client and channel keys have no setters and stay at 1; every other field is a plain
 * getter and setter pair with no checks.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

public class DimVisit extends StatTable {
	private Long branchOriginId;
	private Long timestamp;
	/**
	 * Starts at 1 and has no setter.
	 */
	private Long clientKey = 1L;
	private Long originId;
	private String ticketId;
	private String vipLevel;
	/**
	 * A primitive, so an unset gender reads as 0 rather than null.
	 */
	private int genderKey;
	private Long languageKey;
	private Integer appointmentId;
	/**
	 * Boxed, but only ever assigned 1 here, so the int getter never unboxes null.
	 */
	private Integer channelKey = 1;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;

	public Long getClientKey() {
		return this.clientKey;
	}

	/**
	 * Returns the unboxed channel key, which is always 1 because the field has no setter.
	 */
	public int getChannelKey() {
		return this.channelKey;
	}

	public void setBranchOriginId( Long branchOriginId ) {
		this.branchOriginId = branchOriginId;
	}

	public Long getBranchOriginId() {
		return this.branchOriginId;
	}

	/**
	 * The value passed as arrivalTime is stored and returned as timestamp.
	 */
	public void setTimestamp(Long arrivalTime) { this.timestamp = arrivalTime; }

	public Long getTimestamp() { return this.timestamp; }

	public void setOriginId( Long id ) { this.originId = id; }

	public Long getOriginId() { return this.originId; }

	public String getTicketId() { return this.ticketId; }

	public void setTicketId( String id ) { this.ticketId = id; }

	public String getVipLevel() { return this.vipLevel; }

	public void setVipLevel(String vipLevel) { this.vipLevel = vipLevel;}

	public void setGenderKey(int genderKey) {
		this.genderKey = genderKey;
	}

	public int getGenderKey() {
		return this.genderKey;
	}

	public void setLanguageKey( Long languageKey ) {
		this.languageKey = languageKey;
	}

	public Long getLanguageKey() {
		return this.languageKey;
	}

	public void setAppointmentId( Integer appointmentId ) {
		this.appointmentId = appointmentId;
	}

	public Integer getAppointmentId() {
		return this.appointmentId;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	public String getCustom1() {
		return this.custom1;
	}

	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}

	public String getCustom2() {
		return this.custom2;
	}

	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}

	public String getCustom3() {
		return this.custom3;
	}

	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}

	public String getCustom4() {
		return this.custom4;
	}

	public void setCustom5(String custom5) {
		this.custom5 = custom5;
	}

	public String getCustom5() {
		return this.custom5;
	}
}
