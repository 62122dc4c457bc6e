/*
 * Keeps queue agents' copies of playlists and playlist schedules in step with the central media
 * channel data. The event handlers for playlist delete, playlist update and schedule update turn
 * the affected surfaces into queue agent ids through SurfaceToBranchDao, drop duplicate ids, and
 * push one websocket event to each agent. The command handler works the other way round: an agent
 * reports the schedule ids it holds with their modify times, and the reply lists schedules that
 * are new or newer, plus delete markers for ids the central side no longer returns. Payloads go
 * out as XML text, or as Java-serialized objects for agents whose JIQL version starts with "1" or
 * "2". Active playlists and schedules are looked up against the cutoff from createToday.
 */
package com.raltarel.qp.surfaceexplorer.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.SurfaceToBranchDao;
import com.raltarel.qp.core.domain.mcm.MediaChannelManager;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.mcm.Slide;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.playlist.PlaylistContentXml;
import com.raltarel.qp.core.xml.playlist.PlaylistScheduleListXml;
import com.raltarel.qp.core.xml.playlist.PlaylistScheduleXml;
import com.raltarel.qp.core.xml.playlist.PlaylistXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.PlaylistScheduleDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.SerializationUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean. The unchecked warnings come from casting untyped event and command
 * parameters to generic collections.
 */
@Stateless @SuppressWarnings("unchecked")
public class PlaylistPublishManagerBean implements PlaylistPublishManager {

    private final Logger log = LoggerFactory.getLogger(PlaylistPublishManagerBean.class.getName());
    /**
     * Each bean instance owns its own formatter. All modify, start and end times pass through it,
     * so the agent and the central side compare strings in the same format.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Container-injected. It can also be replaced through setWebSocketServer when the bean runs
     * outside a container.
     */
    @EJB
    private WebSocketServer webSocketServer;

    @EJB
    private MediaChannelManager mediaChannelManager;

    @EJB
    private SurfaceToBranchDao surfaceToBranchDao;

    @EJB
    private PlaylistScheduleDao playlistScheduleDao;

    @EJB
    private QueueAgentDao queueAgentDao;

    /**
     * Compares formatted centralPlaylist date to playlist date in the qAgent
     */
    private boolean isQAgentDateOlder(String centralTime, Serializable qAgentTime) {
        // Plain String.compareTo on the formatted times, so the order is by characters, not by
        // parsed time. A result of true means the central value sorts after the agent's value. A
        // non-String agent value makes the cast throw ClassCastException.
        return centralTime.compareTo((String) qAgentTime) > 0;
    }

    /**
     * Only the id of the given Program is used, because the playlist is fetched again from
     * MediaChannelManager. The XML therefore shows the stored state, not any unsaved fields on the
     * argument.
     */
    protected PlaylistXml createPlaylistXml(Program playlist) throws QException {
        //re-fetch the playlist by id
        playlist = mediaChannelManager.fetchPlaylist(playlist.getId());

        PlaylistXml playlistXml = new PlaylistXml();
        playlistXml.setId(playlist.getId());
        // The time is written without a timezone. handleCmdPlaylistSchedules later compares
        // strings in this same format.
        playlistXml.setModifyTime(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(playlist.getModifyTime())));
        playlistXml.setName(playlist.getName());

        addPlaylistContentToPlaylistXml(playlistXml, playlist);
        return playlistXml;
    }

    private void addPlaylistContentToPlaylistXml(PlaylistXml playlistXml, Program playlist) {
        // A playlist with null slides gives XML with no content entries, not an error.
        if (playlist.getSlides() != null) {
            for (Slide slide : playlist.getSlides()) {
                PlaylistContentXml playlistContentXml = new PlaylistContentXml();
                playlistContentXml.setFileType(slide.getFileType());
                playlistContentXml.setId(slide.getId());
                playlistContentXml.setPlayOrder(slide.getPlayOrder());
                playlistContentXml.setPosition(slide.getPosition());
                playlistContentXml.setTimeToDisplay(slide.getTimeToDisplay());
                playlistContentXml.setUrl(slide.getUrl());

                playlistXml.addPlaylistContent(playlistContentXml);
            }
        }
    }

    @Override
    public void handleEvtPlaylistDelete(Event event) throws QException {
        // The "playlist" parameter must be an Integer, or the cast throws.
        Integer playlistId = (Integer) event.getParameter("playlist");

        // Only surfaces whose playlist use is active at the createToday cutoff count. If there are
        // none, no agent is told.
        List<Integer> surfaceIds = mediaChannelManager.findActiveSurfacesByPlaylist(playlistId, createToday());

        if (surfaceIds != null && surfaceIds.size() > 0) {
            List<String> qagentIds = surfaceToBranchDao.getQAgentIdsWhereSurfacesAreUsed(surfaceIds);
            Set<String> uniqueQagentIds = getUniqueQagentIds(qagentIds);

            for (String qAgentId : uniqueQagentIds) {
                // The original delete event is forwarded unchanged, and each agent gets it once
                // because the ids pass through a Set.
                webSocketServer.sendEvent(qAgentId, event);
            }
        }
    }

    @Override
    public void handleEvtPlaylistUpdate(Event event) throws QException {
        Integer playlistId = (Integer) event.getParameter("playlist");

        List<Integer> surfaceIds = mediaChannelManager.findActiveSurfacesByPlaylist(playlistId, createToday());

        if (surfaceIds != null && surfaceIds.size() > 0) {
            List<String> qagentIds = surfaceToBranchDao.getQAgentIdsWhereSurfacesAreUsed(surfaceIds);
            Set<String> uniqueQagentIds = getUniqueQagentIds(qagentIds);

            List<QueueAgentJpa> agentsById = queueAgentDao.getAgentsById(uniqueQagentIds);
            // The playlist is looked up once here, but createUpdatePlaylistEvent calls
            // createPlaylistXml, which fetches it again by id for every agent.
            Program playlist = mediaChannelManager.fetchPlaylist(playlistId);
            for (QueueAgentJpa qAgent : agentsById) {
                // Each agent gets its own event, because the payload format depends on that
                // agent's JIQL version.
                Event updatePlaylistEvent = createUpdatePlaylistEvent(qAgent, playlist);
                webSocketServer.sendEvent(qAgent.getId(), updatePlaylistEvent);
            }
        }
    }

   private Event createUpdatePlaylistEvent(QueueAgentJpa qAgent, Program playlist) throws QException {
        QPEvent eventPlaylistUpdate = new QPEvent("UPDATE_PLAYLIST", EventType.CUSTOMER_JOURNEY);
        eventPlaylistUpdate.setParameter("qAgentId", qAgent.getId());
        PlaylistXml playlistXml = createPlaylistXml(playlist);
        // The check is a prefix match on the version string. Any other version, including one that
        // starts with "3", gets XML text from XmlUtil.
        if (qAgent.getJiqlVersion().startsWith("1") || qAgent.getJiqlVersion().startsWith("2")) {
            //JIQL 1.x and 2.x get the Java-serialized object instead of XML text
            eventPlaylistUpdate.setParameter("playlist", SerializationUtils.serialize(playlistXml));
        } else {
            eventPlaylistUpdate.setParameter("playlist", new XmlUtil().java2Xml(playlistXml));
        }
        return eventPlaylistUpdate;
    }

    /**
     * Copies the list into a HashSet, so duplicate ids collapse and iteration order is not kept. A
     * null list gives an empty set.
     */
    private Set<String> getUniqueQagentIds(List<String> qagentIds) {
        Set<String> uniqueQagentIds = new HashSet<String>();
        if (qagentIds != null) {
            for (String qagentId : qagentIds) {
                uniqueQagentIds.add(qagentId);
            }
        }
        return uniqueQagentIds;
    }

    /**
     * Works like getUniqueQagentIds for branch ids: duplicates collapse, and null gives an empty
     * set.
     */
    private Set<Integer> getUniqueBranchIds(List<Integer> branchIds) {
        Set<Integer> uniqueBranchIds = new HashSet<Integer>();
        if (branchIds != null) {
            for (Integer branchId : branchIds) {
                uniqueBranchIds.add(branchId);
            }
        }
        return uniqueBranchIds;
    }

    @Override
    public QPResult handleCmdPlaylistSchedules(Command cmd) throws QException {
        String qAgentId = cmd.getParameter("qAgentId").toString();
        if (log.isDebugEnabled()) {
            log.debug("CMD_GET_PLAYLIST_SCHEDULES, QAgent {}", qAgentId);
        }

        // "surfaceApps" gives the surface application ids the agent reports. Playlists and then
        // their schedules are resolved for them at the createToday cutoff.
        List<Integer> surfaceApplicationIdList = (List<Integer>) cmd.getParameter("surfaceApps");
        List<Integer> playlistIds = mediaChannelManager.findPlaylists(surfaceApplicationIdList, createToday());
        List<PlaylistMapping> playlistMappingList = mediaChannelManager.findPlaylistSchedules(playlistIds,
                createToday());
        // This map belongs to the command and is changed in place. Matched ids are removed in the
        // loop below, so whatever is left afterwards is a schedule the agent has and the central
        // side did not return. The command must carry a non-null map here, since containsKey is
        // called on it directly.
        Map<String, Serializable> qagentPlaylistScheduleMap = (Map<String, Serializable>) cmd.getParameter("playlistSchedules");

        PlaylistScheduleListXml playlistScheduleListXml = new PlaylistScheduleListXml();

        // Worked example: central returns schedules 5 and 7, and the agent map holds 7 and 9.
        // Schedule 5 is added because the agent lacks it. Schedule 7 is added only if its central
        // time string sorts after the agent's. Both are removed from the map, so 9 is left and
        // becomes a delete marker.
        for (PlaylistMapping playlistSchedule : playlistMappingList) {
            String playlistScheduleId = playlistSchedule.getId().toString();

            if (qagentPlaylistScheduleMap.containsKey(playlistScheduleId)) {
                //compare Playlist dates
                if (isQAgentDateOlder(timeUtilV2.formatAsStringWithoutTimezone(
                        new DateTime(playlistSchedule.getModifyTime())), qagentPlaylistScheduleMap.get(playlistScheduleId))) {
                    addPlaylistScheduleToXmlList(playlistScheduleListXml, playlistSchedule);
                }
            } else {
                addPlaylistScheduleToXmlList(playlistScheduleListXml, playlistSchedule);
            }
            // The removal must run for every central schedule, whether it was added or not.
            // Otherwise a schedule that is current on the agent would be treated as deleted below.
            removePlaylistFromQAgentMap(qagentPlaylistScheduleMap, playlistScheduleId);
        }

        // This must run after the loop, because only the leftover map entries are turned into
        // delete markers.
        addPlaylistSchedulesThatWillBeDeleted(qAgentId, qagentPlaylistScheduleMap, playlistScheduleListXml);

        XmlUtil xmlUtil = new XmlUtil();
        String xml = xmlUtil.java2Xml(playlistScheduleListXml);

        // The reply is always XML text, whatever the agent's JIQL version. Only pushed events
        // switch to serialized bytes.
        return new QPResult(xml);
    }

    protected void removePlaylistFromQAgentMap(Map<String, Serializable> qagentPlaylistMap, String playlistId) {
        if (qagentPlaylistMap.containsKey(playlistId)) {
            qagentPlaylistMap.remove(playlistId);
        }
    }

    /**
     * A mapping with a playlist becomes a full schedule entry. A mapping with no playlist but with
     * an id becomes a delete marker.
     */
    private void addPlaylistScheduleToXmlList(PlaylistScheduleListXml playlistScheduleListXml, PlaylistMapping playlistSchedule) throws QException {
        PlaylistScheduleXml playlistScheduleXml = null;
        if (playlistSchedule.getPlaylist() != null) {
            playlistScheduleXml = createPlaylistScheduleXml(playlistSchedule);
        } else if (playlistSchedule.getId() != null) {
            playlistScheduleXml = createPlaylistScheduleXmlForDelete(playlistSchedule);
        }

        playlistScheduleListXml.addPlaylistSchedule(playlistScheduleXml);
    }

    protected PlaylistScheduleXml createPlaylistScheduleXmlForDelete(PlaylistMapping playlistSchedule) {
        PlaylistScheduleXml playlistScheduleXml = new PlaylistScheduleXml();
        // The delete marker carries only the id and the delete flag, with no dates or playlist.
        playlistScheduleXml.setId(new Integer(playlistSchedule.getId().intValue()));
        playlistScheduleXml.setDeleteSchedule(true);

        return playlistScheduleXml;
    }

    protected PlaylistScheduleXml createPlaylistScheduleXml(PlaylistMapping playlistSchedule) throws QException {
        PlaylistScheduleXml playlistScheduleXml = new PlaylistScheduleXml();
        // The end date is optional and left unset when null. Start and modify times are always
        // formatted.
        if (playlistSchedule.getEndDate() != null) {
            playlistScheduleXml.setEndDate(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(playlistSchedule.getEndDate())));
        }
        playlistScheduleXml.setId(playlistSchedule.getId());
        playlistScheduleXml.setModifyTime(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(playlistSchedule.getModifyTime())));
        playlistScheduleXml.setStartDate(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(playlistSchedule.getStartDate())));
        playlistScheduleXml.setSurfaceApplicationId(playlistSchedule.getSurfaceApplication().getId());

        // This nests the full playlist, with its slides, inside each schedule, so the agent needs
        // no second request.
        PlaylistXml playlistXml = createPlaylistXml(playlistSchedule.getPlaylist());
        playlistScheduleXml.setPlaylist(playlistXml);

        return playlistScheduleXml;
    }

    private void addPlaylistSchedulesThatWillBeDeleted(String qAgentId, Map<String, Serializable> qagentPlaylistScheduleMap,
            PlaylistScheduleListXml playlistScheduleListXml) throws QException {
        if (qagentPlaylistScheduleMap != null && qagentPlaylistScheduleMap.size() > 0) {
            for (String playlistScheduleId : qagentPlaylistScheduleMap.keySet()) {
                PlaylistScheduleXml playlistScheduleXml = new PlaylistScheduleXml();
                // Map keys are parsed back into numbers, so a key that is not numeric makes new
                // Integer throw NumberFormatException.
                playlistScheduleXml.setId(new Integer(playlistScheduleId));
                playlistScheduleXml.setDeleteSchedule(true);

                playlistScheduleListXml.addPlaylistSchedule(playlistScheduleXml);
            }
        }
    }

    @Override
    public void handleEvtPlaylistSchedulesUpdate(Event event) throws QException {
        // Both lists may be absent. The helpers below treat a null list as empty.
        ArrayList<Integer> playlistScheduleIds = (ArrayList<Integer>) event.getParameter("playlistSchedules");
        ArrayList<Integer> deletedPlaylistScheduleIds = (ArrayList<Integer>) event.getParameter("playlistSchedulesDeleted");

        // If no surfaces are given, the schedules are still loaded by id, but no agent is
        // contacted.
        List<Integer> surfaceIdList = getUniqueSurfaceIds(event);
        List<PlaylistMapping> updatedPlaylistSchedules = getPlaylistSchedules(playlistScheduleIds);

        if (surfaceIdList != null && surfaceIdList.size() > 0) {
            List<String> qagentIds = surfaceToBranchDao.getQAgentIdsWhereSurfacesAreUsed(surfaceIdList);
            Set<String> uniqueQagentIds = getUniqueQagentIds(qagentIds);

            List<QueueAgentJpa> agentsById = queueAgentDao.getAgentsById(uniqueQagentIds);
            // The schedule list is built once and shared by every agent. Only its wire format
            // differs per agent.
            PlaylistScheduleListXml playlistScheduleListXml = createPlaylistScheduleList(updatedPlaylistSchedules, deletedPlaylistScheduleIds);

            for (QueueAgentJpa qAgent : agentsById) {
                Event updatePlaylistSchedulesEvent = createUpdatePlaylistSchedulesEvent(qAgent, playlistScheduleListXml);
                webSocketServer.sendEvent(qAgent.getId(), updatePlaylistSchedulesEvent);
            }
        }
    }

    private List<Integer> getUniqueSurfaceIds(Event event) {
        // The "surfaceApps" parameter is cast to a Set here, while the command handler reads a
        // parameter of the same name as a List. It is copied into a list for the DAO call.
        Set<Integer> surfaceIds = (Set<Integer>) event.getParameter("surfaceApps");
        List<Integer> surfaceIdList = new ArrayList<Integer>();
        if (surfaceIds != null) {
            for (Integer surfaceId : surfaceIds) {
                surfaceIdList.add(surfaceId);
            }
        }
        return surfaceIdList;
    }

    private List<PlaylistMapping> getPlaylistSchedules(
            ArrayList<Integer> playlistScheduleIds) throws QException {
        List<PlaylistMapping> playlistSchedules = new ArrayList<PlaylistMapping>();
        if (playlistScheduleIds != null) {
            for (Integer playlistScheduleId : playlistScheduleIds) {
                // The schedules are loaded one by one by id, so the list keeps the event's order.
                playlistSchedules.add(playlistScheduleDao.findById(playlistScheduleId));
            }
        }
        return playlistSchedules;
    }

    private PlaylistScheduleListXml createPlaylistScheduleList(
            List<PlaylistMapping> updatedPlaylistSchedules, List<Integer> deletedPlaylistScheduleIds) throws QException {
        PlaylistScheduleListXml playlistScheduleListXml = new PlaylistScheduleListXml();
        // Update entries are added before the explicit deletes, so the agent sees changes first
        // and removals last.
        if (updatedPlaylistSchedules != null) {
            for (PlaylistMapping playlistSchedule : updatedPlaylistSchedules) {
                addPlaylistScheduleToXmlList(playlistScheduleListXml, playlistSchedule);
            }
        }

        if (deletedPlaylistScheduleIds != null) {
            for (Integer playlistScheduleId : deletedPlaylistScheduleIds) {
                PlaylistScheduleXml playlistScheduleXml = new PlaylistScheduleXml();
                playlistScheduleXml.setId(new Integer(playlistScheduleId.intValue()));
                playlistScheduleXml.setDeleteSchedule(true);

                playlistScheduleListXml.addPlaylistSchedule(playlistScheduleXml);
            }
        }
        return playlistScheduleListXml;
    }

    private Event createUpdatePlaylistSchedulesEvent(QueueAgentJpa qAgent,
            PlaylistScheduleListXml playlistScheduleListXml) throws QException {
        QPEvent eventPlaylistScheduleUpdate = new QPEvent("UPDATE_PLAYLIST_SCHEDULES", EventType.CUSTOMER_JOURNEY);
        eventPlaylistScheduleUpdate.setParameter("qAgentId", qAgent.getId());
        // Same version rule as the playlist update: versions starting with "1" or "2" get
        // serialized bytes of the list object.
        if (qAgent.getJiqlVersion().startsWith("1") || qAgent.getJiqlVersion().startsWith("2")) {
            //JIQL 1.x and 2.x get the Java-serialized object instead of XML text
            eventPlaylistScheduleUpdate.setParameter("playlistSchedules", SerializationUtils.serialize(playlistScheduleListXml));
        } else {
            eventPlaylistScheduleUpdate.setParameter("playlistSchedules", new XmlUtil().java2Xml(playlistScheduleListXml));
        }
        return eventPlaylistScheduleUpdate;
    }

    /**
     * Midnight in the default time zone, moved back one day, so the cutoff is the start of the
     * previous day. Called at 14:30, it gives 00:00:00.000 of the day before. A fresh Calendar is
     * made on every call.
     */
    protected Calendar createToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DATE, -1);
        return today;
    }

    /**
     * Setter used for injection where the EJB container does not supply the server.
     */
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
}
