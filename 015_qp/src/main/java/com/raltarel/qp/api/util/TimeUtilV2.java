/*
 * Formats, parses and measures QP time stamps with Joda-Time. Parsing picks a pattern by string
 * length: anything over 19 characters is read with the zoned pattern, anything shorter without a
 * zone. The instance holds no state of its own, since all formatters are static and Joda
 * formatters are immutable and thread-safe. Durations, timestamps and reformat all go through
 * parseToDateTime, so a change to the length rule affects all of them at once.
 */
package com.raltarel.qp.api.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Instance based time helper: formats and parses the QP time stamps
 * (yyyy-MM-dd'T'HH:mm:ss.SSSZ, or yyyy-MM-dd'T'HH:mm:ss without zone) and measures durations.
 */
public class TimeUtilV2 {

    public static final String DATE_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_WITH_TIMEZONE);

    private static final DateTimeFormatter WITH_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_WITH_TIMEZONE);
    private static final DateTimeFormatter WITHOUT_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_WITHOUT_TIMEZONE);
    private static final DateTimeFormatter YEAR_MONTH_DAY = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Milliseconds from start to end; an end before the start throws IllegalArgumentException.
     */
    public long calculateDuration(DateTime startTime, DateTime endTime) {
        // Equal times pass and give 0; for example a start at 10:00:00.000 and an end at
        // 10:00:01.500 give 1500.
        if (endTime.isBefore(startTime)) {
            throw new IllegalArgumentException("Start time : " + startTime + " is after end time : " + endTime);
        }
        return endTime.getMillis() - startTime.getMillis();
    }

    public long calculateDuration(String startTime, String endTime) {
        // Both strings go through the length rule, so a zoned and an unzoned stamp can be mixed,
        // with the unzoned one read in the server zone.
        return calculateDuration(parseToDateTime(startTime), parseToDateTime(endTime));
    }

    /**
     * Milliseconds waited from start until now.
     */
    public long calculateWaitingTime(DateTime startTime, DateTime now) {
        // Unlike calculateDuration there is no order check, so a start after now gives a negative
        // number.
        return now.getMillis() - startTime.getMillis();
    }

    public String formatAsString(DateTime dateTime) {
        // Prints the DateTime in its own zone, so an offset of +0200 is written as +0200.
        return dateTime.toString(WITH_TIMEZONE);
    }

    public String formatAsStringWithoutTimezone(DateTime dateTime) {
        return dateTime.toString(WITHOUT_TIMEZONE);
    }

    public String getYearMonthDay(DateTime dateTime) {
        return dateTime.toString(YEAR_MONTH_DAY);
    }

    public DateTime getCurrentTimeAsDateTime(String timeZoneId) {
        // An unknown zone id makes DateTimeZone.forID throw IllegalArgumentException, and a null
        // id gives the default zone.
        return new DateTime(DateTimeZone.forID(timeZoneId));
    }

    public String getCurrentTimeAsString(String timeZoneId) {
        return formatAsString(getCurrentTimeAsDateTime(timeZoneId));
    }

    public DateTime getServerTimeAsDateTime() {
        return new DateTime();
    }

    public String getServerTimeAsString() {
        return formatAsString(getServerTimeAsDateTime());
    }

    public String getTimeForStatEvents() {
        return getServerTimeAsString();
    }

    /**
     * Parses a time stamp keeping its own offset. A string without zone is read in the server
     * zone. Null gives null.
     */
    public DateTime parseToDateTime(String time) {
        if (time == null) {
            return null;
        }
        // Exactly 19 characters is yyyy-MM-dd'T'HH:mm:ss. Any longer string must carry
        // milliseconds and an offset, so a stamp with milliseconds but no offset does not match
        // the zoned pattern.
        if (time.length() > 19) {
            // withOffsetParsed keeps the parsed offset as the result's zone instead of converting
            // to the server zone.
            return WITH_TIMEZONE.withOffsetParsed().parseDateTime(time);
        }
        return WITHOUT_TIMEZONE.parseDateTime(time);
    }

    /**
     * The time stamp in the given zone: one with an offset is moved to the zone, one without is
     * read as a time of that zone. Null gives null.
     */
    public DateTime parseToDateTimeInTimeZone(String time, String timeZoneId) {
        if (time == null) {
            return null;
        }
        DateTimeZone zone = DateTimeZone.forID(timeZoneId);
        if (time.length() > 19) {
            // Parsed and then moved into the zone, so the instant stays the same and only the
            // field values change.
            return WITH_TIMEZONE.parseDateTime(time).withZone(zone);
        }
        // Unzoned text is read as wall time in the target zone, so the same string gives a
        // different instant for each zone.
        return WITHOUT_TIMEZONE.withZone(zone).parseDateTime(time);
    }

    /**
     * The server's local time of the given time stamp. Null gives null.
     */
    public LocalDateTime parseToServerDateTime(String time) {
        DateTime dateTime = parseToDateTime(time);
        return dateTime == null ? null : dateTime.withZone(DateTimeZone.getDefault()).toLocalDateTime();
    }

    public Timestamp getTimeStampFromString(String time) {
        DateTime dateTime = parseToDateTime(time);
        // A Timestamp holds only the instant, so the offset the string carried is lost.
        return dateTime == null ? null : new Timestamp(dateTime.getMillis());
    }

    /**
     * Reads only the date and time of day (the first 19 characters) as server local time; any
     * zone is ignored. Null gives null.
     */
    public Timestamp getTimestampFromStringWithoutTimeZone(String time) {
        if (time == null) {
            return null;
        }
        // Math.min keeps shorter strings whole, so they fail on the pattern instead of on the
        // substring.
        LocalDateTime localDateTime = WITHOUT_TIMEZONE.parseLocalDateTime(time.substring(0, Math.min(time.length(), 19)));
        // toDate reads the local time in the server default zone, so the result is that wall time
        // taken in the server zone.
        return new Timestamp(localDateTime.toDate().getTime());
    }

    /**
     * Formats a time stamp with another pattern, keeping its own offset.
     */
    public String reformat(String time, String pattern) {
        // The pattern is compiled on every call, and an invalid pattern throws
        // IllegalArgumentException.
        return parseToDateTime(time).toString(DateTimeFormat.forPattern(pattern));
    }

    /**
     * The raw offset of the zone as +HHMM or -HHMM; minutes are not kept.
     */
    public String timeZoneOffsetAsString(TimeZone timeZone) {
        // The raw offset leaves out daylight saving, so a zone in summer time still reports its
        // standard offset.
        int offset = timeZone.getRawOffset();
        // Integer division drops the minutes: 19800000 ms (+5:30) gives 5 and is printed +0500,
        // and -12600000 ms gives -0300.
        int hours = Math.abs(offset / 3600000);
        // The test offset > -1 gives zero a plus sign, so UTC prints +0000.
        return (offset > -1 ? "+" : "-") + (hours < 10 ? "0" : "") + hours + "00";
    }
}
