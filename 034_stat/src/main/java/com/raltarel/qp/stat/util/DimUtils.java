/*
 * Converts between dates and the integer keys used for dimension rows. A date becomes a yyyyMMdd
 * number, and a time becomes seconds since midnight rounded down to the minute, with the seconds
 * returned on their own.
 */
package com.raltarel.qp.stat.util;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.MutableDateTime;

public class DimUtils {

	/**
	 * Uses the JVM default time zone; a date of 2015-03-07 yields 20150307.
	 */
	public static int getDimDateIdFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return Integer.parseInt("" + cal.get(Calendar.YEAR)
				+ String.format("%02d", (cal.get(Calendar.MONTH) + 1))
				+ String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
	}

	public static int getDimTimeIdFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Drops the seconds: 14:35:22 gives 14*3600 + 35*60 = 52500; getSecondsFromDate supplies
		// the 22.
		return cal.get(Calendar.HOUR_OF_DAY)
				* 60
				* 60
				+ (cal.get(Calendar.MINUTE) * 60);
	}

	public static int getSecondsFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal.get(Calendar.SECOND);

	}

	public static int diffSeconds(Date start, Date end) {
		if (start == null) {
			return 0;
		} else if (end == null) {
			return 0;
		} else {
			// Absolute difference in whole seconds, truncated; a null bound gives 0.
			return (int) Math.abs((end.getTime() - start.getTime()) / 1000);
		}
	}

	/**
	 * Returns the arrival status code of an appointment.
	 */
	public static int getArrivalStatus(java.util.Date startTime,
			java.util.Date arrivalTime, java.util.Date callTime) {
		if (arrivalTime.after(startTime)) {
			// arrived after the appointment start time
			return 5;
		} else {
			if (callTime != null) {
				// called before the appointment start time
				if (callTime.before(startTime)) {
					return 2;
				} else {
					return 3;
				}
			} else {
				// not called yet
				return 4;
			}
		}

	}

	public static int getDimDateIdFromTimestamp(final String timestamp) {
		// Reads fixed positions of a "yyyy-MM-dd HH:mm:ss" style string and does not check the
		// separators. "2015-03-07 14:35:22" gives date key 20150307, time key 52500 and seconds
		// 22; a string that is too short throws.
		return Integer.parseInt(timestamp.substring(0, 4)
				+ timestamp.substring(5, 7) + timestamp.substring(8, 10));
	}

	public static int getDimTimeIdFromString(String timestamp) {
		return Integer.parseInt(timestamp.substring(11, 13))
				* 60
				* 60
				+ Integer.parseInt(timestamp.substring(14, 16)) * 60;
	}

	public static int getSecondsFromString(String timestamp) {
		return Integer.parseInt(timestamp.substring(17, 19));
	}

	public static MutableDateTime initDateTimeFromDimDateKey(
			final Integer dimeDateKey) {
		MutableDateTime dateTimeForDimDate = new MutableDateTime();

		// 20150307 splits into year 2015, month 3 and day 7; the time of day stays as the current
		// time set by the constructor.
		int year = dimeDateKey / 10000;
		int month = (dimeDateKey - year * 10000) / 100;
		int day = (dimeDateKey - year * 10000 - month * 100);

		dateTimeForDimDate.setYear(year);
		dateTimeForDimDate.setMonthOfYear(month);
		dateTimeForDimDate.setDayOfMonth(day);

		return dateTimeForDimDate;
	}

	public static Integer getDimDateKeyForNextDay(
			MutableDateTime dateTimeForDimDate) {
		// Advances the passed object in place, so repeated calls walk forward day by day; 20151231
		// becomes 20160101.
		dateTimeForDimDate.addDays(1);
		return dateTimeForDimDate.getYear() * 10000
				+ dateTimeForDimDate.getMonthOfYear() * 100
				+ dateTimeForDimDate.getDayOfMonth();
	}

}
