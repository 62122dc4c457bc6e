/*
 * Maps one row of playlists, with the id given by the caller. The content list is the inverse
 * side, mapped by PlaylistContentJpa.playlist and sorted by playOrder when loaded.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A playlist as sent from central, with central's id. Its contents are written through
 * PlaylistContentDao; the list here follows them and is removed with the playlist.
 */
@Entity
@Table(name = "playlists")
public class PlaylistJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String modifyTime;
	private List<PlaylistContentJpa> playlistContents = new ArrayList<PlaylistContentJpa>();

	@Id
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "modify_time")
	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	/**
	 * Only REMOVE cascades: deleting a playlist deletes its contents, but persisting or merging it
	 * leaves them untouched.
	 */
	@OneToMany(mappedBy = "playlist", cascade = CascadeType.REMOVE)
	@OrderBy("playOrder")
	public List<PlaylistContentJpa> getPlaylistContents() {
		return playlistContents;
	}

	public void setPlaylistContents(List<PlaylistContentJpa> playlistContents) {
		this.playlistContents = playlistContents;
	}

	/**
	 * Appends to the in-memory list only and never sets the content's playlist, so the caller must
	 * also call setPlaylist for the link to be stored.
	 */
	public void addPlaylistContents(PlaylistContentJpa playlistContent) {
		playlistContents.add(playlistContent);
	}
}
