/*
 * Splits one day of SECONDS_IN_A_DAY seconds into connected and disconnected time and counts the
 * disconnects, using a list of events ordered by time. The static calculateTimes builds a fresh
 * instance for each call, because previousEventKey and lastEventTime change as the list is walked.
 * Each gap between two consecutive connect or disconnect events goes to the state set by the
 * earlier event. The rest of the day then goes to the state of the last event. The day starts in
 * the state of previousEvent, or disconnected when that event or its key is null.
 */
package com.raltarel.qp.stat.calculation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculateTimesUtil {

	private final static Logger log = LoggerFactory
			.getLogger(CalculateTimesUtil.class);
	public static final int SECONDS_IN_A_DAY = 24 * 60 * 60;

	/**
	 * The only two type keys that count as connection events; the loop skips events with any other
	 * key.
	 */
	private Long connectKey;
	private Long disconnectKey;
	/**
	 * Type key of the last connection event seen, which decides where the next gap is credited;
	 * any value other than disconnectKey counts as connected.
	 */
	private Long previousEventKey;
	/**
	 * Offset in seconds of the last connection event, set to 0 at the start of each calculation.
	 */
	private Integer lastEventTime;

	private CalculateTimesUtil(CalculableTimesEvent previousEvent,
			Long connectKey, Long disconnectKey) {
		// Null keys are rejected here because isConnectKey and isDisconnectKey call equals on
		// these fields.
		if (connectKey == null || disconnectKey == null) {
			throw new IllegalArgumentException(
					"Both connectKey and disconnectKey must have values.");
		}

		this.connectKey = connectKey;
		this.disconnectKey = disconnectKey;
		this.previousEventKey = getPreviousEventKeyWithDisconnectKeyAsDefaultIfEventHasNoKey(
				previousEvent, disconnectKey);
	}

	/**
	 * 
	 * @param events
	 *            A List of events ordered on time_key and then seconds
	 * @param previousEvent
	 *            The event just before first event in events. May be null, but
	 *            then the day is assumed to start disconnected
	 * @param connectKey
	 *            Not null
	 * @param disconnectKey
	 *            Not null
	 */
	public static ConnectDuration calculateTimes(
			List<? extends CalculableTimesEvent> events,
			CalculableTimesEvent previousEvent, Long connectKey,
			Long disconnectKey) {

		CalculateTimesUtil calculateTimesUtil = new CalculateTimesUtil(
				previousEvent, connectKey, disconnectKey);
		return calculateTimesUtil.calculateTimes(events);
	}

	private ConnectDuration calculateTimes(
			List<? extends CalculableTimesEvent> events) {

		ConnectDuration durations = new ConnectDuration();

		if (log.isTraceEnabled()) {
			log.trace("calculateTimes: Assuming the the day starts as "
					+ (isDisconnectKey(previousEventKey) ? "disconnected"
							: "connected"));
		}

		// Starting at 0 makes the first gap run from the start of the day to the first connection
		// event.
		lastEventTime = 0;
		if (events != null) {
			updateConnectAndDisconnectDurationsBasedOnEvents(events, durations);
		}

		// Example with previousEvent null, a connect at 3600 and a disconnect at 7200: 3600 goes
		// to disconnect, 3600 goes to connect with one disconnect counted, and 86400 - 7200 =
		// 79200 goes to disconnect. That gives 3600 connected and 82800 disconnected.
		Integer remainingDuration = (SECONDS_IN_A_DAY - lastEventTime);

		addRemainingConnectOrDisconnectDurationDependingOnLastEvent(durations,
				remainingDuration);

		return durations;
	}

	private void updateConnectAndDisconnectDurationsBasedOnEvents(
			List<? extends CalculableTimesEvent> events,
			ConnectDuration durations) {

		for (CalculableTimesEvent event : events) {

			// Skipped events do not move lastEventTime, so their time is folded into the gap
			// around them.
			if (isConnectionEvent(event)) {
				Integer duration = getDurationSinceLastEventAndUpdateLastEventTime(event);

				addConnectOrDisconnectDurationDependingOnPreviousEvent(
						durations, event, duration);
				// The count uses this event's own key, while the duration just added used the key
				// of the event before it.
				increaseDisconnectCountIfDisconnectEvent(durations, event);

				// Updated last so that the gap above is credited to the state in force before this
				// event.
				previousEventKey = event.getEventTypeKey();
			}
		}
	}

	private Integer getDurationSinceLastEventAndUpdateLastEventTime(
			CalculableTimesEvent event) {
		// The time key plus the seconds gives the offset used for every gap, so the list must be
		// ordered by this sum.
		Integer secondsSinceStartOfDay = event.getTimeKey()
				+ event.getTimeSeconds();
		Integer duration = secondsSinceStartOfDay - lastEventTime;
		lastEventTime = secondsSinceStartOfDay;
		return duration;
	}

	private void addRemainingConnectOrDisconnectDurationDependingOnLastEvent(
			ConnectDuration durations, Integer remainingDuration) {

		// The else branch also covers a previous key that is neither connect nor disconnect, which
		// counts as connected.
		if (isDisconnectKey(previousEventKey)) {
			if (log.isTraceEnabled()) {
				log.trace(
						"calculateTimes: Adding disconnect duration {} for the rest of the day",
						remainingDuration);
			}
			durations.increaseDisconnectDuration(remainingDuration);
		} else {
			if (log.isTraceEnabled()) {
				log.trace(
						"calculateTimes: Adding connect duration {} for the rest of the day",
						remainingDuration);
			}
			durations.increaseConnectDuration(remainingDuration);
		}
	}

	private void addConnectOrDisconnectDurationDependingOnPreviousEvent(
			ConnectDuration durations, CalculableTimesEvent event,
			Integer duration) {

		if (isDisconnectKey(previousEventKey)) {
			if (log.isTraceEnabled()) {
				log.trace(
						"calculateTimes: Increasing the disconnect duration with {} for event {}",
						duration, event.toString());
			}
			durations.increaseDisconnectDuration(duration);
		} else {
			if (log.isTraceEnabled()) {
				log.trace(
						"calculateTimes: Increasing the connect duration with {} for event {}",
						duration, event.toString());
			}
			durations.increaseConnectDuration(duration);
		}
	}

	private void increaseDisconnectCountIfDisconnectEvent(
			ConnectDuration durations, CalculableTimesEvent event) {
		if (isDisconnectKey(event.getEventTypeKey())) {
			if (log.isTraceEnabled()) {
				log.trace(
						"calculateTimes: Increasing the disconnect count from {} with one",
						durations.getNoOfDisconnects());
			}
			durations.increaseDisconnects();
		}
	}

	private Long getPreviousEventKeyWithDisconnectKeyAsDefaultIfEventHasNoKey(
			CalculableTimesEvent previousEvent, Long disconnectKey) {

		if (eventIsNotNullAndHasNonNullEventKey(previousEvent)) {
			log.trace(
					"getPreviousEventKey: There exist a previous event with an event type key, returning it: {} ",
					previousEvent.getEventTypeKey());
			return previousEvent.getEventTypeKey();
		} else {
			log.trace("getPreviousEventKey: Returning the disconnect connect key");
			return disconnectKey; // Assuming we started out
									// disconnected
		}
	}

	private boolean eventIsNotNullAndHasNonNullEventKey(
			CalculableTimesEvent previousEvent) {
		return previousEvent != null
				&& previousEvent.getEventTypeKey() != null;
	}

	/**
	 * Calling equals on the non-null field makes a null key give false instead of throwing.
	 */
	private boolean isDisconnectKey(Long key) {
		return this.disconnectKey.equals(key);
	}

	private boolean isConnectKey(Long key) {
		return this.connectKey.equals(key);
	}

	private boolean isConnectionEvent(CalculableTimesEvent event) {
		Long key = event.getEventTypeKey();
		return isConnectKey(key) || isDisconnectKey(key);
	}

}
