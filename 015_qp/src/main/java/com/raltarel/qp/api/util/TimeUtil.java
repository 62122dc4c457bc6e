package com.raltarel.qp.api.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class with helper functions handling time and date conversions in QP.
 *
 *
 */

public class TimeUtil {

    private static final Logger log = LoggerFactory.getLogger(TimeUtil.class);

    /**
     * The Z letter writes the offset without a colon and SSS always gives three millisecond
     * digits, so strings look like 2006-08-04T15:22:06.862+0200; parsing with this pattern needs
     * both parts present.
     */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_STRING_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_STRING);
    /**
     * Joda formatters are immutable, so this one instance can be shared across threads; the
     * methods below that build their own formatter from the same pattern get the same result.
     */
    public static final DateTimeFormatter JODA_DATE_FORMAT = DateTimeFormat.forPattern(DATE_FORMAT_STRING);

    /***
     * Calculates duration between start and end time
     * 
     * @param startTime
     *            start time
     * @param endTime
     *            end time
     * @return duration in milliseconds
     */
    public static long calculateDuration(String startTime, String endTime) {

        // The offsets count when comparing the two instants: 10:00+0100 and 10:30+0200 are 09:00
        // and 08:30 UTC, so the end is earlier and the call below throws.
        DateTime start = JODA_DATE_FORMAT.withOffsetParsed().parseDateTime(startTime);
        DateTime end = JODA_DATE_FORMAT.withOffsetParsed().parseDateTime(endTime);

        return calculateDuration(start, end);
    }

    /***
     * Calculates duration between start and end time
     * 
     * @param startTime
     *            start time
     * @param endTime
     *            end time
     * @return duration in milliseconds
     */
    public static long calculateDuration(DateTime startTime, DateTime endTime) {

        Duration duration = null;
        try {
            // Joda reads a null instant as the current time, so a null bound does not fail here by
            // itself; only an end before the start throws.
            duration = new Interval(startTime, endTime).toDuration();
        } catch (IllegalArgumentException e) {
            // Both bounds are logged and the same exception is rethrown, so callers still see the
            // failure.
            log.error("Start time : " + (startTime != null ? startTime : "null") + ", End time : "
                    + (endTime != null ? endTime : "null"));
            throw e;
        }

        return duration.getMillis();
    }

    /**
     * Method to get the current system time in a given time zone. The output is
     * formatted according to the QP format and returned as a string e.g.
     * 2006-08-04T15:22:06.862+0200
     * 
     * @param zoneString
     *            , a String which specifies which time zone to use e.g.
     *            "Europe/Berlin" or a local ID like "Asia/Baku"
     * @return the local time as a String.
     */
    public static String getCurrentTimeInZoneAsString(String zoneString) {

        // DateTimeZone.forID throws IllegalArgumentException for an unknown zone ID, and a null ID
        // gives the JVM default zone.
        DateTime timeInOtherZone = new DateTime(System.currentTimeMillis(), DateTimeZone.forID(zoneString));
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING);
        return timeInOtherZone.toString(formatter);
    }

    /**
     * Method to get the current system time in a given time zone. The output is
     * returned as a DateTime object.
     * 
     * @param zoneString
     *            , a String which specifies which time zone to use e.g.
     *            "Europe/Berlin" or a local ID like "Asia/Baku"
     * @return the local time as a DateTime object.
     */
    public static DateTime getCurrentTimeInZoneAsDateTime(String zoneString) {

        return new DateTime(System.currentTimeMillis(), DateTimeZone.forID(zoneString));
    }

    /**
     * Method to get the current system time in the local time zone. The output
     * is formatted according to the QP format and returned as a string e.g.
     * 2006-08-04T15:22:06.862+0200
     * 
     * @return current local time as a String.
     */
    public static String getCurrentLocalTimeAsString() {

        // Uses the JVM default time zone, so the offset in the string follows the host setting.
        DateTime timeInOtherZone = new DateTime();
        return timeInOtherZone.toString(JODA_DATE_FORMAT);
    }

    /**
     * Method to get the current system time in the local time zone. The output
     * is returned as a DateTime object.
     * 
     * @return current local time as a DateTime object.
     */
    public static DateTime getCurrentLocalTimeAsDateTime() {

        return new DateTime();
    }

    /**
     * Method to format a DateTime as a string in the format used in QP.
     * 
     * @param dt
     *            date time to format.
     * @return a String with the converted date.
     * 
     */
    public static String formatDatetimeAsString(DateTime dt) {

        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING);
        // The offset written is taken from the zone of dt, not from the JVM default.
        return dt.toString(formatter);
    }

    /**
     * Method to give the date of the current system time in the given time
     * zone. The output is returned as a date string. The date is formated as
     * yyyy-MM-dd
     * 
     * @return current date in the given zone as a String. Format: yyyy-MM-dd
     */
    public static String getCurrentDateAsDateString(String timeZoneId) {

        // The date comes from the given zone, so near midnight it can differ from the host date:
        // 23:30 UTC is already 01:30 the next day at +0200.
        DateTime timeInOtherZone = getCurrentTimeInZoneAsDateTime(timeZoneId);

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        return timeInOtherZone.toString(formatter);
    }

    /**
     * Method to format a datetime string . A datetime string in the format used
     * in QP is parsed and returned in a new format
     * 
     * @param date
     *            datetime string to format.
     * @param format
     *            the output format String.
     * @return a String with the converted date.
     */
    public static String formatDatetimeAsString(String date, String format) {

        DateTimeFormatter outFormatter = DateTimeFormat.forPattern(format);
        // The input offset is not kept: parsing moves the instant into the JVM default zone, so
        // with the host at +0200 an input of 10:00+0000 is written as 12:00. A null date gives a
        // null DateTime here, and the next line throws NullPointerException.
        DateTime dt = parseStringToDateTime(date);
        return dt.toString(outFormatter);
    }

    /**
     * Method to format a datetime in another time zone. The datetime is moved
     * to the given zone and returned in the format used in QP.
     *
     */
    public static String formatDatetimeInOtherZoneAsString(DateTime dt, String zoneString) {
        // withZone keeps the same instant and only changes the fields: 10:00+0000 moved to +0200
        // is formatted as 12:00+0200.
        DateTime otherTime = dt.withZone(DateTimeZone.forID(zoneString));
        return formatDatetimeAsString(otherTime);
    }

    /**
     * Method to format a DateTime as a string without the time zone.
     * 
     * @param dt
     *            date time to format without the timezone.
     * @return a String with the converted date.
     * 
     */
    public static String formatDatetimeAsStringWithoutTimezone(DateTime dt) {

        // Milliseconds and offset are dropped, while the fields stay in the zone of dt, so the
        // result can only be read back as a local time.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITHOUT_TIMEZONE);
        return dt.toString(formatter);
    }

    /**
     * Method to convert a datetime into a another timezone returning a string.
     */
    public static String convertLocalTimeToTimeInOtherZoneAsString(DateTime time, String zoneString) {

        // Builds the same instant in the target zone. Joda reads a null time as the current time.
        DateTime timeInOtherZone = new DateTime(time, DateTimeZone.forID(zoneString));
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING);
        return timeInOtherZone.toString(formatter);
    }

    /**
     * Method to convert a string representing a time to a DateTime object.
     * 
     * @param time
     *            , a string representing a timestamp in the format used in QP.
     * @return a DateTime object representing the date and time.
     */
    public static DateTime parseStringToDateTime(String time) {

        if (time == null) {
            return null;
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING);
            // The string must carry an offset; the result is converted to the JVM default zone
            // instead of keeping that offset.
            return formatter.parseDateTime(time);
        }
    }

    /**
     * Method to convert a string representing a time to a LocalDateTime
     * object.
     * 
     * @param time
     *            , a string representing a timestamp in the format used in QP.
     * @return a LocalDateTime object representing the date and time.
     */
    public static LocalDateTime parseStringToLocalDateTime(String time) {

        if (time == null) {
            return null;
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING);
            // Joda ignores the parsed offset here, so 10:00:00.000+0500 becomes a local 10:00 with
            // no zone.
            return formatter.parseLocalDateTime(time);
        }
    }

    /**
     * Method to convert a string representing a time without time zone to a
     * LocalDateTime object.
     * 
     * @param time
     *            , a string representing a timestamp without time zone.
     * @return a LocalDateTime object representing the date and time.
     */
    public static LocalDateTime parseStringWithoutTimezoneToLocalDateTime(String time) {

        if (time == null) {
            return null;
        } else {
            // The whole string must match the pattern, so a value with milliseconds or an offset
            // fails to parse.
            DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITHOUT_TIMEZONE);
            return formatter.parseLocalDateTime(time);
        }
    }

    /**
     * Method to convert a string representing a time to a DateTime object. The
     * parser expects the date on the format used in QP. If the date is in a
     * different time zone then the parsed time zone is used. That is the time
     * zone mentioned in the parsed date string As opposed to default behavior
     * of converting date in a different time zone to local time zone.
     * 
     * @param time
     *            , a string representing a timestamp in the format used in QP.
     * @return a DateTime object representing the date and time.
     */
    public static DateTime parseStringToDateTimeWithOffsetParsed(String time) {

        if (time == null) {
            return null;
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT_STRING);
            // The zone of the result is the fixed offset from the string, so formatting it again
            // writes the same offset back.
            return formatter.withOffsetParsed().parseDateTime(time);
        }
    }

    /**
     * Method to get the raw offset of a time zone in whole hours.
     * 
     * @param tz
     *            the time zone to use
     * @return the time zone offset from UTC as a String e.g. -0500
     */
    public static String timeZoneOffsetAsString(TimeZone tz) {

        // The raw offset leaves out daylight saving time.
        int tzOffset = tz.getRawOffset();
        // Integer division drops the minutes before the sign is removed: +05:30 is 19800000 ms,
        // which gives 5 and then "+0500".
        int tzOffsetHours = Math.abs(tzOffset / 3600000);
        // Zero counts as positive and gives "+0000"; an offset between zero and minus one hour
        // gives "-0000".
        if (tzOffset > -1) {
            return "+" + (tzOffsetHours < 10 ? "0" : "") + tzOffsetHours + "00";
        } else {
            return "-" + (tzOffsetHours < 10 ? "0" : "") + tzOffsetHours + "00";
        }
    }

}
