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
	 * Gets all journeySchedules from the external Jiql schedule api and saves/updates the schedules in the local db
	 * 
	 * @param externalJiqlApiHost the JIQL external service address
	 * @param lastSecondsBack the amount of seconds a schedule can be older than the current time to still be fetched
	 */
	void getJourneySchedulesFromCentral(String externalJiqlApiHost, Integer lastSecondsBack) throws QException;

	/**
	 * Gets all the content of a journey definition with a certain name for every branch where the name is active and
	 * where demanded, only fetches content for a certain language if present.
	 * 
	 * @param journeyDefinitionName the journey name
	 * @param language if not null, take only this language
	 * @return a set of content that are in use on the system
	 * @throws QException
	 */
	Set<String> getContentForActiveJourneys(String journeyDefinitionName, String language) throws QException;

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
	 * Gets all the content of a journey definition with a certain name for every branch where the name is active and where demanded,
	 * only fetches content for a certain language if present.
	 * Also gets all the content of a journey definitions having any journey schedule with schedule activated that has
	 * any of its dates between startDate and endDate where startDate is current moment and endDate is a certain time in the future.
	 * 
	 * @param journeyDefinitionName the journey name
	 * @return a set of content that are in use on the system
	 * @throws QException
	 */
	Set<String> getContentForActiveAndFutureJourneys(String journeyDefinitionName) throws QException;
}
