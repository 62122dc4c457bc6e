/*
 * Keeps local playlists, their contents and their schedules in step with Central, then republishes
 * the changes to the device manager. In the pull path, getPlaylistSchedulesFromCentral sends a
 * command and parses the XML reply; each schedule then goes through savePlaylistScheduleToDB. In
 * the push path, the event handlers parse XML carried in event parameters and reuse the same save
 * and persistPlaylist logic. Both paths create or update a playlist only when the incoming copy is
 * newer, and only then forward an event. The query methods turn stored schedules into sets of
 * non-link content URLs. All collaborators arrive through setters and must be set before these
 * methods run.
 */
package com.raltarel.qp.jiql.core.playlist;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.playlist.PlaylistContentXml;
import com.raltarel.qp.core.xml.playlist.PlaylistScheduleListXml;
import com.raltarel.qp.core.xml.playlist.PlaylistScheduleXml;
import com.raltarel.qp.core.xml.playlist.PlaylistXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistContentDao;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistContentJpa;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistDao;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistJpa;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistScheduleDao;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistScheduleJpa;
import com.raltarel.qp.jiql.core.surface.domain.JiqlSurfaceApplicationJpa;
import com.raltarel.qp.jiql.core.surface.domain.SurfaceDao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistConfigurationManagerBean implements PlaylistConfigurationManager {

	private static final Logger log = LoggerFactory.getLogger(PlaylistConfigurationManagerBean.class);
	/**
	 * Used only by parsePlaylistScheduleListXml; the event handlers build their own XmlUtil.
	 */
	private XmlUtil parser = new XmlUtil();
	private ConnectionManager connectionManager;
	private PlaylistDao playlistDao;
	private PlaylistContentDao playlistContentDao;
	private PlaylistScheduleDao playlistScheduleDao;
	private SurfaceDao surfaceDao;
	/**
	 * Receives every republished event, so it must be injected through setDeviceManager before any
	 * handler or persistPlaylist call.
	 */
	private DeviceManager deviceManager;

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setPlaylistDao(PlaylistDao playlistDao) {
		this.playlistDao = playlistDao;
	}

	public void setPlaylistContentDao(PlaylistContentDao playlistContentDao) {
		this.playlistContentDao = playlistContentDao;
	}

	public void setPlaylistScheduleDao(PlaylistScheduleDao playlistScheduleDao) {
		this.playlistScheduleDao = playlistScheduleDao;
	}

	public void setSurfaceDao(SurfaceDao surfaceDao) {
		this.surfaceDao = surfaceDao;
	}

	/**
	 * Lists all surface applications from surfaceDao.getAll and sets their ids as the surfaceApps
	 * parameter; for example, apps 3 and 7 give [3, 7].
	 */
	private void addSurfaceApplicationsToCommand(Integer branchId, QPCommand cmdGetPlaylists) throws QException {

		List<JiqlSurfaceApplicationJpa> surfaceApplicationList = surfaceDao.getAll();
		ArrayList<Integer> surfaceApplicationIds = new ArrayList<>();
		for(JiqlSurfaceApplicationJpa surfaceApplicationJpa : surfaceApplicationList){
			surfaceApplicationIds.add(surfaceApplicationJpa.getId());
		}

		cmdGetPlaylists.setParameter("surfaceApps", surfaceApplicationIds);
	}

	/**
	 * The instance returned by playlistDao.update is the one used afterwards. Its content
	 * collection is cleared before updatePlaylistContents re-adds the XML contents, so stale
	 * entries don't stay alongside the new ones. Stored content rows are compared separately
	 * through findByPlaylist.
	 */
	protected PlaylistJpa updatePlaylist(PlaylistXml playlistXml, PlaylistJpa playlistJpa) throws QException {
		setPlaylistValues(playlistXml, playlistJpa);
		playlistJpa = playlistDao.update(playlistJpa);

		if (playlistJpa.getPlaylistContents() != null) {
			playlistJpa.getPlaylistContents().clear();
		}

		updatePlaylistContents(playlistJpa, playlistXml.getPlaylistContents());

		return playlistJpa;
	}

	/**
	 * The playlist is persisted before its contents, so each content row can reference the stored
	 * playlist returned by playlistDao.create.
	 */
	protected PlaylistJpa createPlaylist(PlaylistXml playlistXml) throws QException {
		PlaylistJpa playlistJpa = new PlaylistJpa();
		setPlaylistValues(playlistXml, playlistJpa);
		playlistJpa.setId(playlistXml.getId());
		playlistJpa = playlistDao.create(playlistJpa);
		createPlaylistContents(playlistJpa, playlistXml.getPlaylistContents());

		return playlistJpa;
	}

	/**
	 * Sets properties of playlistXml into the playlist.
	 */
	protected void setPlaylistValues(PlaylistXml playlistXml, PlaylistJpa playlistJpa) {
		// Only id, modify time and name are copied; contents are handled by the callers.
		playlistJpa.setId(playlistXml.getId());
		playlistJpa.setModifyTime(playlistXml.getModifyTime());
		playlistJpa.setName(playlistXml.getName());
	}

	/**
	 * A null list leaves the playlist without contents. Otherwise each item is persisted and the
	 * returned instance is attached to the playlist.
	 */
	private void createPlaylistContents(PlaylistJpa playlistJpa, List<PlaylistContentXml> playlistContentXmlList)
			throws QException {

		if (playlistContentXmlList != null) {
			for (PlaylistContentXml playlistContentXml : playlistContentXmlList) {
				PlaylistContentJpa playlistContentJpa = createPlaylistContent(playlistJpa, playlistContentXml);
				playlistContentJpa = playlistContentDao.create(playlistContentJpa);
				playlistJpa.addPlaylistContents(playlistContentJpa);
			}
		}
	}

	/**
	 * Builds an unsaved entity that keeps the content id from the XML, so later updates can match
	 * it against stored rows.
	 */
	private PlaylistContentJpa createPlaylistContent(PlaylistJpa playlistJpa, PlaylistContentXml playlistContentXml) {
		PlaylistContentJpa playlistContentJpa = new PlaylistContentJpa();
		playlistContentJpa.setFileType(playlistContentXml.getFileType());
		playlistContentJpa.setId(playlistContentXml.getId());
		playlistContentJpa.setPlaylist(playlistJpa);
		playlistContentJpa.setPlayOrder(playlistContentXml.getPlayOrder());
		playlistContentJpa.setPosition(playlistContentXml.getPosition());
		playlistContentJpa.setTimeToDisplay(playlistContentXml.getTimeToDisplay());
		playlistContentJpa.setUrl(playlistContentXml.getUrl());
		return playlistContentJpa;
	}

	/**
	 * Reconciles stored contents with the XML list by id. With stored ids {1, 2, 3} and XML ids
	 * [2, 4], id 2 is updated, id 4 is created, and ids 1 and 3 are deleted. A null XML list
	 * deletes every stored content.
	 */
	private void updatePlaylistContents(PlaylistJpa playlistJpa, List<PlaylistContentXml> playlistContentXmlList)
			throws QException {

		Map<Integer, PlaylistContentJpa> playlistContentJpaMap = getPlaylistContentMap(playlistJpa);

		if (playlistContentXmlList != null) {
			for (PlaylistContentXml playlistContentXml : playlistContentXmlList) {
				PlaylistContentJpa playlistContentJpa = createPlaylistContent(playlistJpa, playlistContentXml);

				// The matched id is removed from the map, so the only keys left afterwards are
				// rows absent from the XML.
				if (playlistContentJpaMap.containsKey(playlistContentXml.getId())) {
					playlistContentJpaMap.remove(playlistContentXml.getId());
					playlistContentJpa = playlistContentDao.update(playlistContentJpa);
				} else {
					playlistContentJpa = playlistContentDao.create(playlistContentJpa);
				}

				playlistJpa.addPlaylistContents(playlistContentJpa);
			}
		}
		// Deletion runs after the loop, once every XML id has been matched.
		for (Integer playlistContentId : playlistContentJpaMap.keySet()) {
			playlistContentDao.deleteById(playlistContentId);
		}

	}

	/**
	 * Indexes the stored contents of the playlist by id. A null result gives an empty map, and for
	 * a repeated id the last row wins.
	 */
	private Map<Integer, PlaylistContentJpa> getPlaylistContentMap(PlaylistJpa playlistJpa) throws QException {
		List<PlaylistContentJpa> playlistContentJpaList = playlistContentDao.findByPlaylist(playlistJpa.getId());
		Map<Integer, PlaylistContentJpa> playlistContentJpaMap = new HashMap<>();
		if (playlistContentJpaList != null) {
			for (PlaylistContentJpa playlistContentJpa : playlistContentJpaList) {
				playlistContentJpaMap.put(playlistContentJpa.getId(), playlistContentJpa);
			}
		}
		return playlistContentJpaMap;
	}

	/**
	 * Sends CMD_GET_PLAYLIST_SCHEDULES with the agent id, the surface application ids and the
	 * stored schedule modify times. The reply's result must be an XML string of a schedule list,
	 * and each schedule in it is then saved.
	 */
	@Override
	public void getPlaylistSchedulesFromCentral(String agentId, Integer branchId) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_GET_PLAYLIST_SCHEDULES command to Central for branch {}", branchId);
		}
		QPCommand cmdGetPlaylistSchedules = new QPCommand("CMD_GET_PLAYLIST_SCHEDULES",
				CommandType.QAGENT_MANAGER);
		cmdGetPlaylistSchedules.setParameter("qAgentId", agentId);
		addSurfaceApplicationsToCommand(branchId, cmdGetPlaylistSchedules);
		addPlaylistSchedulesModifiedTimeToCommand(cmdGetPlaylistSchedules);

		Result journeyList = connectionManager.sendCommand(cmdGetPlaylistSchedules);
		String xml = (String) journeyList.getResult();

		PlaylistScheduleListXml playlistScheduleListXml = parsePlaylistScheduleListXml(xml);
		savePlaylistSchedules(playlistScheduleListXml.getPlaylistSchedules());
	}

	/**
	 * Maps each stored schedule id, as a string, to its modify time; for example, schedule 12
	 * gives the key "12". A null list still sends an empty map.
	 */
	private void addPlaylistSchedulesModifiedTimeToCommand(QPCommand cmd) throws QException {

		List<PlaylistScheduleJpa> playlistScheduleJpaList = playlistScheduleDao.getAll();
		HashMap<String, Serializable> playlistScheduleMap = new HashMap<>();

		if (playlistScheduleJpaList != null) {
			for (PlaylistScheduleJpa playlistScheduleJpa : playlistScheduleJpaList) {
				playlistScheduleMap.put(playlistScheduleJpa.getId().toString(), playlistScheduleJpa.getModifyTime());
			}
		}

		cmd.setParameter("playlistSchedules", playlistScheduleMap);

	}

	/**
	 * The string is encoded as UTF-8 bytes, and an UnsupportedEncodingException becomes a
	 * QException with code E5051.
	 */
	private PlaylistScheduleListXml parsePlaylistScheduleListXml(String xml) throws QException {
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new QException(QExceptionCode.E5051);
		}

		return parser.xml2Java(is, PlaylistScheduleListXml.class);
	}

	/**
	 * A null or empty list only logs. Otherwise schedules are saved in list order.
	 */
	private void savePlaylistSchedules(List<PlaylistScheduleXml> playlistScheduleXmlList) throws QException {

		if ((playlistScheduleXmlList != null) && (playlistScheduleXmlList.size() > 0)) {
			if (log.isDebugEnabled()) {
				log.debug("There are {} Playlist Schedules that needs to be updated.", playlistScheduleXmlList.size());
			}
			for (PlaylistScheduleXml playlistScheduleXml : playlistScheduleXmlList) {
				savePlaylistScheduleToDB(playlistScheduleXml);

			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("There are no Playlist Schedules that needs to be updated.");
			}
		}
	}

	/**
	 * A schedule flagged for deletion goes to deletePlaylistScheduleFromDb even when no stored row
	 * exists, so the unused-playlist cleanup still runs. Any other schedule is filled in, or
	 * created first when missing, and persisted through update in both cases.
	 */
	protected void savePlaylistScheduleToDB(PlaylistScheduleXml playlistScheduleXml) throws QException {
		PlaylistScheduleJpa playlistSchedule = playlistScheduleDao.findById(playlistScheduleXml.getId());
		if (playlistScheduleXml.getDeleteSchedule()) {
			deletePlaylistScheduleFromDb(playlistSchedule);
		} else {
			if (null == playlistSchedule) {
				playlistSchedule = new PlaylistScheduleJpa();
			}
			createPlaylistScheduleJpa(playlistScheduleXml, playlistSchedule);
			playlistScheduleDao.update(playlistSchedule);
		}
	}

	/**
	 * Fills the given entity rather than creating one. The embedded playlist is persisted first
	 * with a fresh public UPDATE_PLAYLIST event, so a newer playlist is saved and announced before
	 * the schedule links to the stored instance.
	 */
	protected void createPlaylistScheduleJpa(PlaylistScheduleXml playlistScheduleXml, PlaylistScheduleJpa playlistScheduleJpa)
			throws QException {

		PlaylistJpa playlistJpa = persistPlaylist(
				new QPEvent("UPDATE_PLAYLIST", EventType.PUBLIC),
				playlistScheduleXml.getPlaylist());
		playlistScheduleJpa.setEndDate(playlistScheduleXml.getEndDate());
		playlistScheduleJpa.setId(playlistScheduleXml.getId());
		playlistScheduleJpa.setModifyTime(playlistScheduleXml.getModifyTime());
		playlistScheduleJpa.setPlaylist(playlistJpa);
		playlistScheduleJpa.setStartDate(playlistScheduleXml.getStartDate());
		playlistScheduleJpa.setSurfaceApplicationId(playlistScheduleXml.getSurfaceApplicationId());
	}

	/**
	 * Here the "playlist" parameter is an Integer id, unlike the XML string carried by update
	 * events. The original event is forwarded after the delete.
	 */
	@Override
	public void handleEvtPlaylistDelete(Event event) throws QException {

		Integer playlistId = (Integer) event.getParameter("playlist");
		PlaylistJpa playlist = playlistDao.findById(playlistId);
		playlistDao.delete(playlist);
		sendDeviceManagerEvent(event);

	}

	/**
	 * Removing the schedule first lets its playlist appear in findUnusedPlaylist, and every id it
	 * returns is then deleted.
	 */
	protected void deletePlaylistScheduleFromDb(PlaylistScheduleJpa playlistSchedule) throws QException{
		if (playlistSchedule != null){
			playlistScheduleDao.delete(playlistSchedule);
		}
		List<Integer> unusedPlaylists = playlistDao.findUnusedPlaylist();
		if (unusedPlaylists != null) {
			for (Integer playlistId : unusedPlaylists) {
				PlaylistJpa playlist = playlistDao.findById(playlistId);
				playlistDao.delete(playlist);
			}
		}
	}

	/**
	 * Both dates are passed as strings to the DAO, which picks the schedules active in that
	 * window.
	 */
	@Override
	public Set<String> getContentForActivePlaylists(String firstCurrentDate, String lastCurrentDate) throws QException {

		List<PlaylistScheduleJpa> schedules = playlistScheduleDao.getAllActiveSchedules(firstCurrentDate,
				lastCurrentDate);
		Set<String> set = getContentFromSchedules(schedules);

		return set;

	}

	@Override
	public Set<String> getContentForSchedulesWithStartDateBetweenDates(String startDate, String endDate) throws QException {

		List<PlaylistScheduleJpa> schedules = playlistScheduleDao.getSchedulesWithStartDateBetweenDates(startDate, endDate);
		Set<String> set = getContentFromSchedules(schedules);

		return set;
	}

	/**
	 * Builds the union of content URLs across the schedules, skipping file type "link"; for
	 * example, two schedules that both use a.mp4 yield one entry. The list and each schedule's
	 * playlist must be non-null, because both are dereferenced.
	 */
	protected Set<String> getContentFromSchedules(List<PlaylistScheduleJpa> schedules) {
		Set<String> set = new HashSet<String>();

		for (PlaylistScheduleJpa schedule : schedules) {
			if (log.isDebugEnabled()) {
				Object[] debugParams = { schedule.getStartDate(), schedule.getEndDate(), schedule.getPlaylist().getName() };
				log.debug("Using schedule with start date : {}, end date : {} and playlist : {}", debugParams);
			}
			PlaylistJpa playlist = schedule.getPlaylist();
			List<PlaylistContentJpa> playlistContents = playlist.getPlaylistContents();
			if (playlistContents != null) {
				for (PlaylistContentJpa content : playlist.getPlaylistContents()) {
					// Calling equals on the constant means a null file type is kept rather than
					// throwing.
					if (!"link".equals(content.getFileType())) {
						set.add(content.getUrl());
					}
				}
			}
		}
		return set;
	}

	/**
	 * The "playlist" parameter is decoded as UTF-8 XML. persistPlaylist forwards the original
	 * event only when it stores something.
	 */
	@Override
	public void handleEvtPlaylistUpdate(Event event) throws QException {
		PlaylistXml playlistXml = new XmlUtil().xml2Java(
				IOUtils.toInputStream((String) event.getParameter("playlist"), Charset.forName("UTF-8")), PlaylistXml.class);
		if (log.isDebugEnabled()) {
			log.debug("Recieved EVT_UPDATE_Playlist from Central for playlist {} ", playlistXml.getName());
		}
		persistPlaylist(event, playlistXml);
	}
	
	/**
	 * An existing playlist is replaced only when the incoming modifyTime compares strictly later.
	 * Stored and incoming 10:00 leave it untouched and send no event. A missing playlist is always
	 * created and announced. Returns the stored playlist in every case.
	 */
	protected PlaylistJpa persistPlaylist(Event event, PlaylistXml playlistXml) throws QException{
		PlaylistJpa playlist = playlistDao.findById(playlistXml.getId());
		
		if (playlist != null) {
			if (playlistXml.getModifyTime().compareTo(playlist.getModifyTime()) > 0) {
				playlist = updatePlaylist(playlistXml, playlist);
				sendDeviceManagerEvent(event);
			}
		} else {
			playlist = createPlaylist(playlistXml);
			sendDeviceManagerEvent(event);
		}
		return playlist;
	}

	/**
	 * The parsed list is used directly in the debug log and the loop, so the XML must produce a
	 * non-null list. The event is forwarded once, after all schedules are saved.
	 */
	@Override
	public void handleEvtPlaylistSchedulesUpdate(Event event) throws QException {

		Serializable value = event.getParameter("playlistSchedules");
		PlaylistScheduleListXml playlistScheduleListXml = new XmlUtil()
				.xml2Java(IOUtils.toInputStream((String) value, Charset.forName("UTF-8")), PlaylistScheduleListXml.class);

		if (log.isDebugEnabled()) {
			log.debug("Recieved EVT_UPDATE_PLAYLIST_SCHEDULES from Central for {} playlist schedules  ",
					playlistScheduleListXml.getPlaylistSchedules().size());
		}

		for (PlaylistScheduleXml playlistScheduleXml : playlistScheduleListXml.getPlaylistSchedules()) {
			savePlaylistScheduleToDB(playlistScheduleXml);
		}

		sendDeviceManagerEvent(event);

	}

	/**
	 * Wraps the event in a new QPEvent marked PUBLIC before passing it to the device manager.
	 */
	private void sendDeviceManagerEvent(Event event) throws QException {
		QPEvent qpEvent = new QPEvent(event);
		qpEvent.setEventType(EventType.PUBLIC);
		deviceManager.handleEvent(qpEvent);
	}

	/**
	 * Asks the DAO for schedules active at or after the given date and collects their content
	 * URLs.
	 */
	@Override
	public Set<String> getContentForActiveAndFuturePlaylists(String currentDate) throws QException {

		List<PlaylistScheduleJpa> schedules = playlistScheduleDao.getActiveAndFutureSchedules(currentDate);
		Set<String> set = getContentFromSchedules(schedules);

		return set;

	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}
}
