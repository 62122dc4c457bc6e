/*
 * Resolves which playlist a surface application plays. The lookup goes either to the local
 * schedule table through PlaylistScheduleDao or to central over the ConnectionManager. Every
 * lookup first turns the branch's time zone, from BranchManager, into a date string with
 * CustomerJourneyUtil, and the schedules are compared against that string. All three collaborators
 * must be set through the setters before any lookup, or the call fails with a
 * NullPointerException.
 */
package com.raltarel.qp.jiql.core.playlist;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.playlist.PlaylistScheduleListXml;
import com.raltarel.qp.core.xml.playlist.PlaylistScheduleXml;
import com.raltarel.qp.core.xml.playlist.PlaylistXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cm.content.CustomerJourneyUtil;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistJpa;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistScheduleDao;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * Finds playlists by the current date of the branch. Dependencies are injected through setters.
 */
public class PlaylistScheduleManagerBean implements PlaylistScheduleManager {

	private PlaylistScheduleDao playlistScheduleDao;
	private BranchManager branchManager;
	private ConnectionManager connectionManager;

	@Override
	public PlaylistJpa findCurrentPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException {
		return playlistScheduleDao.findCurrentPlaylist(surfaceApplicationId, getCurrentDate(branchId));
	}

	@Override
	public PlaylistJpa findNextPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException {
		return playlistScheduleDao.findNextPlaylist(surfaceApplicationId, getCurrentDate(branchId));
	}

	/**
	 * Asks central for every schedule of the surface application, as an agent that has none, and
	 * returns the playlist of the first one active today. Null when none is.
	 */
	@Override
	public PlaylistXml findCurrentPlaylistOnCentral(Integer surfaceApplicationId, Integer branchId) throws QException {
		// The command sends this agent's id, a list holding only the one surface application id,
		// and an empty map of schedules.
		QPCommand command = new QPCommand("CMD_GET_PLAYLIST_SCHEDULES", CommandType.QAGENT_MANAGER);
		command.setParameter("qAgentId", PropertiesUtil.getAgentId());
		ArrayList<Integer> surfaceApplicationIds = new ArrayList<>();
		surfaceApplicationIds.add(surfaceApplicationId);
		command.setParameter("surfaceApps", surfaceApplicationIds);
		command.setParameter("playlistSchedules", new HashMap<String, Serializable>());
		// The reply's result is cast to String and parsed as UTF-8 XML into
		// PlaylistScheduleListXml. A result that is not a String fails the cast with
		// ClassCastException.
		String xml = (String) connectionManager.sendCommand(command).getResult();
		PlaylistScheduleListXml schedules = new XmlUtil().xml2Java(IOUtils.toInputStream(xml, Charset.forName("UTF-8")),
				PlaylistScheduleListXml.class);
		String date = getCurrentDate(branchId);
		if (schedules.getPlaylistSchedules() != null) {
			// Schedules are checked in the order central sent them, and the first match wins, so
			// of two overlapping schedules the earlier in the list is used. A null delete flag
			// counts as not deleted, because Boolean.TRUE.equals(null) is false.
			for (PlaylistScheduleXml schedule : schedules.getPlaylistSchedules()) {
				if (!Boolean.TRUE.equals(schedule.getDeleteSchedule()) && isActive(schedule, date)) {
					return schedule.getPlaylist();
				}
			}
		}
		return null;
	}

	/**
	 * Same rule as the schedule queries: starts or ends on the date, or started before it and ends
	 * after it or has no end.
	 */
	private boolean isActive(PlaylistScheduleXml schedule, String date) {
		String start = schedule.getStartDate();
		String end = schedule.getEndDate();
		// Example with date "2015-03-10T00:00:00" and start "2015-03-01T00:00:00": a null end
		// makes the schedule active, and an end of "2015-03-20T00:00:00" does too. An end of
		// "2015-03-05T00:00:00" fails every test, so the schedule is skipped.
		return date.equals(start) || date.equals(end)
				|| (start.compareTo(date) < 0 && (end == null || end.compareTo(date) > 0));
	}

	/**
	 * The date is taken in the branch's own time zone, so branches in different zones can resolve
	 * different schedules at the same instant.
	 */
	private String getCurrentDate(Integer branchId) throws QException {
		return CustomerJourneyUtil.getCurrentDate(branchManager.getTimeZoneForBranch(branchId));
	}

	public void setPlaylistScheduleDao(PlaylistScheduleDao playlistScheduleDao) {
		this.playlistScheduleDao = playlistScheduleDao;
	}

	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
