package com.raltarel.qp.surfaceexplorer.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Interface for the Playlist manager. The playlist manager sends the computes
 * data and broadcast it.
 */
@Local
public interface PlaylistPublishManager {

	/**
	 * Same shape as JourneyPublishManager, for playlists: three event handlers plus one command
	 * that returns a result.
	 */
	void handleEvtPlaylistDelete(Event playlistEvent) throws QException;

	QPResult handleCmdPlaylistSchedules(Command cmd) throws QException;

	void handleEvtPlaylistUpdate(Event playlistEvent) throws QException;

	void handleEvtPlaylistSchedulesUpdate(Event event) throws QException;

}
