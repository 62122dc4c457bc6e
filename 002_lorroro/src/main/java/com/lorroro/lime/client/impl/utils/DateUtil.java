/*
 * Converts between Date and UTC text and does calendar arithmetic in UTC. Every formatter comes
 * from newFormat, so all text is written and read in UTC with strict parsing. format and parse
 * share one pattern that includes milliseconds, so text from format parses back to the same
 * instant. The add helpers, toEndOfDayUtc and getVerifyBytesFromDate also work on a UTC calendar,
 * so a day boundary never depends on the JVM's default zone.
 */
package com.lorroro.lime.client.impl.utils;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Date helpers of the licence library. Dates are stored as UTC text with milliseconds, so parse
 * gives back exactly what format was given.
 */
public class DateUtil {

	/**
	 * The one zone used for formatting, parsing and calendar arithmetic in this class.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * A new formatter is built on every call, so callers never share a SimpleDateFormat, which is
	 * not synchronized. Strict mode rejects out-of-range fields such as month 13 rather than
	 * rolling them into the next year.
	 */
	private static DateFormat newFormat(String pattern) {
		DateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(UTC);
		df.setLenient(false);
		return df;
	}

	public static String format(Date date) {
		return newFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
	}

	public static Date parse(String date) throws ParseException {
		return newFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(date);
	}

	/**
	 * Parses an XML Schema dateTime or date, such as "2030-01-31T23:59:59Z".
	 */
	public static Date parseXML(String date) throws ParseException {
		try {
			// Surrounding whitespace is trimmed first. toGregorianCalendar places a value that has
			// no zone, such as a bare date, in the JVM's default zone.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(date.trim()).toGregorianCalendar().getTime();
		} catch (IllegalArgumentException | DatatypeConfigurationException e) {
			// Bad lexical input is rethrown as ParseException with the whole input as message and
			// offset 0. A null date fails earlier, in trim, with NullPointerException.
			throw new ParseException(date, 0);
		}
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addHours(Date date, int hours) {
		return add(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date addMinutes(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	public static Date addSeconds(Date date, int seconds) {
		return add(date, Calendar.SECOND, seconds);
	}

	/**
	 * The last millisecond (23:59:59.999 UTC) of the UTC day of the given date.
	 */
	public static Date toEndOfDayUtc(Date date) {
		// Only the time fields are replaced in UTC. For example, 2030-01-31T05:00Z becomes
		// 2030-01-31T23:59:59.999Z, whatever the local zone.
		Calendar cal = Calendar.getInstance(UTC);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * The bytes a server signature over a day is checked against: the UTC day of date, moved by
	 * dayOffset days, as "yyyy-MM-dd" in UTF-8.
	 */
	public static byte[] getVerifyBytesFromDate(Date date, int dayOffset) {
		try {
			// The shift is done before formatting, so only the UTC calendar day counts. For
			// example, 2030-01-31T23:30Z with dayOffset -1 gives the bytes of "2030-01-30".
			return newFormat("yyyy-MM-dd").format(addDays(date, dayOffset)).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Calendar.add carries into larger fields: adding 1 hour to 23:30 UTC gives 00:30 on the next
	 * day. A negative amount moves back.
	 */
	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance(UTC);
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}
}
