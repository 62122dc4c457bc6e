/*
 * Maps one row of playlist_schedules, which ties a PlaylistJpa through the non-null playlist_id
 * column to one surface application for a date range. Many schedules may share one playlist, and
 * PlaylistJpaDao counts a playlist that no schedule points to as unused. The caller assigns ids.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * When a playlist plays on a surface application. Dates are text such as
 * "2015-03-01T00:00:00", compared as text; a schedule without end date runs on.
 */
@Entity
@Table(name = "playlist_schedules")
public class PlaylistScheduleJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer surfaceApplicationId;
	private String startDate;
	private String endDate;
	private String modifyTime;
	private PlaylistJpa playlist;

	@Id
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "surface_application_id")
	public Integer getSurfaceApplicationId() {
		return surfaceApplicationId;
	}

	public void setSurfaceApplicationId(Integer surfaceApplicationId) {
		this.surfaceApplicationId = surfaceApplicationId;
	}

	/**
	 * Dates must use a format whose text order is date order. For example, "2015-3-01" sorts after
	 * "2015-10-01" because '3' follows '1', although March comes first.
	 */
	@Column(name = "start_date")
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * A null end means open-ended. The queries test it with IS NULL.
	 */
	@Column(name = "end_date")
	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	@Column(name = "modify_time")
	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	@ManyToOne
	@JoinColumn(name = "playlist_id", nullable = false)
	public PlaylistJpa getPlaylist() {
		return playlist;
	}

	public void setPlaylist(PlaylistJpa playlist) {
		this.playlist = playlist;
	}
}
