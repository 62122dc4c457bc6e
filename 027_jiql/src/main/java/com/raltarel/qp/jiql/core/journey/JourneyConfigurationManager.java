package com.raltarel.qp.jiql.core.journey;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

import java.util.Set;

/**
 * Manages incoming journeys and journey schedules.
 *
 */
public interface JourneyConfigurationManager {

	/**
	 * Applies a journey update event to this instance. Failures are reported as QException.
	 */
	void handleEvtJourneyUpdate(Event evtJourneyUpdate) throws QException;

	/**
	 * Removes the journey described by the event. Failures are reported as QException.
	 */
	void handleEvtJourneyDelete(Event evtJourneyDelete) throws QException;

	/**
	 * Gets the journeySchedules for the services of the branch from central and saves/updates the schedules in the local db
	 * 
	 * @param agentId the id of this agent, sent to central
	 * @param branchId the branch whose services the schedules are fetched for
	 */
	void getJourneySchedulesFromCentral(String agentId, Integer branchId) throws QException;

	/**
	 * Gets all the content of the journeys of the journey schedules that are active on the current dates of the
	 * branches.
	 * 
	 * @param firstCurrentDate the earliest current date of the branches' time zones
	 * @param lastCurrentDate the latest current date of the branches' time zones
	 * @return a set of content that are in use on the system
	 * @throws QException
	 */
	Set<String> getContentForActiveJourneys(String firstCurrentDate, String lastCurrentDate) throws QException;

	/**
	 * Gets all the content of a journey definitions having any enabled&active journey schedules that has been (sometime) active since startDate
	 * to endDate
	 * 
	 * @param startDateTime Start of period to get journey names from
	 * @param endDateTime end of period to get journey names from
	 * @return a set of content for those journeys where the name is active and where demanded, only fetches content for a
	 *         certain language if present
	 * @throws QException
	 */
	Set<String> getContentForSchedulesWithStartDateBetweenDates(String startDateTime, String endDateTime)
			throws QException;

	/**
	 * Update a journey schedule onto this instance
	 * 
	 * @param event
	 */
	void handleEvtJourneySchedulesUpdate(Event event) throws QException;

	/**
	 * Gets all the content of the journeys of the journey schedules that are active on the current date or start
	 * after it.
	 * 
	 * @param currentDate the current date the schedules are compared with
	 * @return a set of content that are in use on the system
	 * @throws QException
	 */
	Set<String> getContentForActiveAndFutureJourneys(String currentDate) throws QException;
}
