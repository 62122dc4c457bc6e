package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CustomerJourneyUtil {

	private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	/**
	 * Returns the current local date at midnight in each branch time zone, ordered earliest then
	 * latest. Returns null when there are no time zones. A single distinct date is repeated to
	 * make two entries.
	 */
	public static List<String> getCurrentDates(BranchDao branchDao) throws QException {
		List<TimeZone> timeZones = branchDao.getAllTimeZones();
		List<String> allDates = null;
		
		if (timeZones != null && timeZones.size() > 0) {			
			Set<String> currentDates = new HashSet<String>();
			for (TimeZone timeZone : timeZones) {
				String currentDate = timeUtilV2.getCurrentTimeAsString(timeZone.getID());
				// The first ten characters are the yyyy-MM-dd part.
				String shortDate = currentDate.substring(0,10);
				currentDates.add(shortDate + "T00:00:00");
			}
			allDates = new ArrayList<String>();
			allDates.addAll(currentDates);
			if (allDates.size() == 1) {
				allDates.add(allDates.get(0));
			}
			else {
				//order by start and end date
				if (allDates.get(0).compareTo(allDates.get(1)) > 0) {
					String temp = allDates.get(0);
					allDates.set(0, allDates.get(1));
					allDates.set(1, temp);
				}
			}
		}		
		return allDates;
	}

	/**
	 * The current local date at midnight in one time zone, in the form getCurrentDates gives for
	 * each branch time zone, e.g. "2015-03-01T00:00:00"; schedule dates are compared in it.
	 */
	public static String getCurrentDate(String timeZoneId) {
		return timeUtilV2.getCurrentTimeAsString(timeZoneId).substring(0, 10) + "T00:00:00";
	}
}
