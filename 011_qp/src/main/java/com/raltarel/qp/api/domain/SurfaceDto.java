/*
 * Serializable bean that describes one surface: its name, type, HTML, branch profile, ticket
 * length, screen size and several display flags. Fields are reached only through accessors that
 * store and return values as given, with no validation. Several fields start with defaults, so a
 * DTO that was never filled still yields usable values for them.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.core.domain.se.TicketLength;

import java.io.Serializable;
import java.util.Date;

public class SurfaceDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String name;
	private SurfaceTypeDto surfaceType;
	private String html;
	/**
	 * Starts true, unlike most flags here, and as a primitive it can never be null.
	 */
	private boolean hasVerticalMessage = true;
	private Date modifyTime;
	/**
	 * Starts at 0 rather than null, so a caller that reads it before any set gets a number.
	 */
	private Integer idSequence = 0;
	private IdAndNameDTO branchProfile;
	/**
	 * Boxed flags whose defaults are TRUE here and FALSE below; a setter can still make either
	 * null.
	 */
	private Boolean callpageEnabled = Boolean.TRUE;
	private Boolean channelplayerEnabled = Boolean.FALSE;
	private TicketLength ticketLength;
	/**
	 * Defaults to 3; this class does not fix a unit for the value.
	 */
	private Long timeBeforeRestart = 3L;
	/**
	 * Screen width and height have no defaults and stay null until set.
	 */
	private Integer screenWidth;
	private Integer screenHeight;

	public SurfaceDto() {
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SurfaceTypeDto getSurfaceType() {
		return this.surfaceType;
	}

	public void setSurfaceType(SurfaceTypeDto surfaceType) {
		this.surfaceType = surfaceType;
	}

	public String getHtml() {
		return this.html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public boolean isHasVerticalMessage() {
		return this.hasVerticalMessage;
	}

	public void setHasVerticalMessage(boolean hasVerticalMessage) {
		this.hasVerticalMessage = hasVerticalMessage;
	}

	/**
	 * The same Date object is stored and returned, so changing it outside this DTO also changes
	 * the DTO's value.
	 */
	public Date getModifyTime() {
		return this.modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public Integer getIdSequence() {
		return this.idSequence;
	}

	public void setIdSequence(Integer idSequence) {
		this.idSequence = idSequence;
	}

	public IdAndNameDTO getBranchProfile() {
    return branchProfile;
  }

  public void setBranchProfile(IdAndNameDTO branchProfile) {
    this.branchProfile = branchProfile;
  }

  public Boolean getCallpageEnabled() {
		return this.callpageEnabled;
	}

	public void setCallpageEnabled(Boolean callpageEnabled) {
		this.callpageEnabled = callpageEnabled;
	}

	public Boolean getChannelplayerEnabled() {
		return this.channelplayerEnabled;
	}

	public void setChannelplayerEnabled(Boolean channelplayerEnabled) {
		this.channelplayerEnabled = channelplayerEnabled;
	}

	public TicketLength getTicketLength() {
		return this.ticketLength;
	}

	public void setTicketLength(TicketLength ticketLength) {
		this.ticketLength = ticketLength;
	}

	public Long getTimeBeforeRestart() {
		return this.timeBeforeRestart;
	}

	public void setTimeBeforeRestart(Long timeBeforeRestart) {
		this.timeBeforeRestart = timeBeforeRestart;
	}

	public Integer getScreenWidth() {
		return this.screenWidth;
	}

	public void setScreenWidth(Integer screenWidth) {
		this.screenWidth = screenWidth;
	}

	public Integer getScreenHeight() {
		return this.screenHeight;
	}

	public void setScreenHeight(Integer screenHeight) {
		this.screenHeight = screenHeight;
	}
}
