/*
 * Declares the playlist synchronisation contract: pulling schedules for an agent and branch from
 * Central, collecting the content URLs of schedules in a date window, and applying playlist and
 * schedule update or delete events.
 */
package com.raltarel.qp.jiql.core.playlist;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

import java.util.Set;

public interface PlaylistConfigurationManager {

	void getPlaylistSchedulesFromCentral(String agentId, Integer branchId) throws QException;

	Set<String> getContentForActiveAndFuturePlaylists(String from) throws QException;

	Set<String> getContentForActivePlaylists(String from, String to) throws QException;

	Set<String> getContentForSchedulesWithStartDateBetweenDates(String from, String to) throws QException;

	void handleEvtPlaylistUpdate(Event event) throws QException;

	void handleEvtPlaylistSchedulesUpdate(Event event) throws QException;

	void handleEvtPlaylistDelete(Event event) throws QException;

}
