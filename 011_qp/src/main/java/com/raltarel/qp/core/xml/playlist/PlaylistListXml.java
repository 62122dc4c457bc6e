package com.raltarel.qp.core.xml.playlist;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "playlists" })
@XmlRootElement(name = "playlistList")
public class PlaylistListXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	// A null list writes no playlists wrapper; an existing list, even empty, writes an empty
	// wrapper. propOrder names this field, so rename both together.
	@XmlElementWrapper(name = "playlists", required = false)
	@XmlElement(name = "playlist", required = true)
	private List<PlaylistXml> playlists;

	/**
	 * Returns the live list of playlists, or null if none has been added.
	 */
	public List<PlaylistXml> getPlaylists() {
		return playlists;
	}

	/**
	 * Add Playlist to list of Playlists
	 * 
	 * @param playlist
	 */
	public void addPlaylist(PlaylistXml playlist) {
		// Created lazily on first add; null and duplicate entries are appended unchecked.
		if (playlists == null) {
			playlists = new ArrayList<>();
		}
		playlists.add(playlist);
	}

}
