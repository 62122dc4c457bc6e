/*
 * Produces EventTime values from the current time in a given zone, and moves an EventTime back by
 * a number of seconds with an optional lower bound. The branch overload looks up the zone through
 * BranchManager and then works like the zone overload. Strings are turned into Joda DateTime
 * values and back through one TimeUtilV2 held by each instance.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;

import org.joda.time.DateTime;

public class EventTimeUtil {
	
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	public EventTime getEventTime(BranchManager branchManager, Integer branchId) throws QException {
		
		String timeZone = branchManager.getTimeZoneForBranch(branchId);
		
		String timeStamp = timeUtilV2.getCurrentTimeAsString(timeZone);
		
		return new EventTime(timeStamp);
		
	}
	
	public EventTime getEventTime(String timeZone) throws QException {
		String timeStamp = timeUtilV2.getCurrentTimeAsString(timeZone);
		
		return new EventTime(timeStamp);
	}

	public EventTime getBackDatedTime(EventTime time, Integer timeToRemove) {
		return getBackDatedTime(time, timeToRemove, null);
	}

	public EventTime getBackDatedTime(EventTime time, Integer timeToRemove, EventTime earliestAllowedResultingTime) {

		// A null amount returns the same instance untouched, skipping the parsing and the cap.
		if (timeToRemove == null)
			return time;

		DateTime timeToBackDate = timeUtilV2.parseToDateTime(time.getEventTime());

		// Joda subtraction in seconds, so a negative amount moves the time forward.
		DateTime backDatedTime = timeToBackDate.minusSeconds(timeToRemove);

		// Cap time if earliestAllowedResultingTime has been specified
		backDatedTime = capTime(backDatedTime, earliestAllowedResultingTime);

		String timeStamp = timeUtilV2.formatAsString(backDatedTime);

		return new EventTime(timeStamp);
	}

	/**
	 * Example: 10:00:30 minus 60 s is 09:59:30, and with an earliest time of 09:59:45 the result
	 * becomes 09:59:45. A null bound leaves the time unchanged.
	 */
	private DateTime capTime(DateTime time, EventTime earliestAllowedTime) {

		if (earliestAllowedTime != null) {

			DateTime threshold = timeUtilV2.parseToDateTime(earliestAllowedTime.getEventTime());

			if (time.isBefore(threshold))
				return threshold;
		}
		return time;
	}
}
