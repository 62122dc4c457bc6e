/*
 * Maps one row of playlist_contents, the owning side of a playlist's content relation. The
 * playlist_id column is written from getPlaylist, and PlaylistJpa sorts its list by playOrder. The
 * caller assigns the id, and state is read through the annotated getters.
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
 * One slide of a playlist: an image, video or link shown for a time at a position.
 */
@Entity
@Table(name = "playlist_contents")
public class PlaylistContentJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private PlaylistJpa playlist;
	private String url;
	/**
	 * Primitive, so it is 0 until set. PlaylistJpa sorts its contents by this value in ascending
	 * order, so equal values leave their relative order unspecified.
	 */
	private int playOrder;
	private String position;
	private int timeToDisplay;
	private String fileType;

	@Id
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@ManyToOne
	@JoinColumn(name = "playlist_id", nullable = false)
	public PlaylistJpa getPlaylist() {
		return playlist;
	}

	public void setPlaylist(PlaylistJpa playlist) {
		this.playlist = playlist;
	}

	/**
	 * Allows up to 1024 characters for the address of the slide's image, video or link.
	 */
	@Column(name = "url", length = 1024)
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Column(name = "play_order")
	public int getPlayOrder() {
		return playOrder;
	}

	public void setPlayOrder(int playOrder) {
		this.playOrder = playOrder;
	}

	@Column(name = "position")
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	@Column(name = "time_to_display")
	public int getTimeToDisplay() {
		return timeToDisplay;
	}

	public void setTimeToDisplay(int timeToDisplay) {
		this.timeToDisplay = timeToDisplay;
	}

	@Column(name = "file_type")
	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
