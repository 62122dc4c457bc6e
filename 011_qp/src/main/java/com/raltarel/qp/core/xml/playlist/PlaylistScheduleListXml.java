/*
 * Wraps a list of playlist schedules for marshalling, placing each one as a playlistSchedule
 * element inside a playlistSchedules wrapper. The list is created only when the first schedule is
 * added. An instance with nothing added keeps a null list, and JAXB then writes no wrapper
 * element.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "playlistSchedules" })
@XmlRootElement(name = "playlistList")
public class PlaylistScheduleListXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	@XmlElementWrapper(name = "playlistSchedules", required = false)
	@XmlElement(name = "playlistSchedule", required = true)
	private List<PlaylistScheduleXml> playlistSchedules;

	/**
	 * Returns the live list of playlist schedules, or null if none has been added.
	 */
	public List<PlaylistScheduleXml> getPlaylistSchedules() {
		// May return null, so callers must check. Edits to the returned list change what is
		// marshalled later.
		return playlistSchedules;
	}

	/**
	 * Add PlaylistSchedule to list of PlaylistSchedules
	 * 
	 * @param playlistSchedule
	 */
	public void addPlaylistSchedule(PlaylistScheduleXml playlistSchedule) {
		// Lazy creation serves hand-built instances. During unmarshalling, JAXB sets the field
		// through field access.
		if (playlistSchedules == null) {
			playlistSchedules = new ArrayList<>();
		}
		// Duplicates and nulls are appended without any check.
		playlistSchedules.add(playlistSchedule);
	}
}
