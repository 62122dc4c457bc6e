/*
 * Local contract extending the remote media-channel view with queries on playlists and their
 * schedules. It also finds the active surfaces linked to a playlist or to a schedule from a given
 * time onward.
 */
package com.raltarel.qp.core.domain.mcm;

import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.List;

public interface MediaChannelManager extends MediaChannelManagerRemote {

    /* Querying playlists and schedules */
    List<Integer> findPlaylists(List<Integer> ids, Calendar startTime) throws QException; 
    /**
     * Unlike findAllPlaylistSchedules, this lookup is limited to the given ids and start time.
     */
    List<PlaylistMapping> findPlaylistSchedules(List<Integer> ids, Calendar startTime) throws QException;        
    List<PlaylistMapping> findAllPlaylistSchedules() throws QException;
    List<Integer> findActiveSurfacesByPlaylist(Integer playlistId, Calendar fromTime) throws QException;
    /**
     * Mirrors the lookup above but is keyed by playlist schedule id instead of playlist id.
     */
    List<Integer> findActiveSurfacesByPlaylistSchedule(Integer playlistScheduleId, Calendar fromTime) throws QException;


}
