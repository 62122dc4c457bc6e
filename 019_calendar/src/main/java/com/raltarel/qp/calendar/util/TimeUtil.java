/*
 * Converts between time representations: ISO-style strings with a numeric offset, Joda DateTime
 * and LocalDateTime, java.util Calendar and Date, and minutes of the day. Conversions to UTC
 * either keep the instant of a string that carries an offset or, for strings without one,
 * reinterpret their wall-clock fields in a given zone so that daylight saving for that date
 * applies. The shared SimpleDateFormat instances are used only inside methods synchronized on the
 * class, while the immutable Joda formatters are used freely. A concurrent cache maps time zone
 * ids to converted Joda zones.
 */
package com.raltarel.qp.calendar.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtil {

    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_STRING_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String HOUR_MINUTE_FORMAT_STRING = "HH:mm";

    //SimpleDateFormat is not thread safe, must be synchronized when in use
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_STRING);

    /**
     * withOffsetParsed makes parsed DateTimes keep the offset written in the string instead of
     * shifting to the JVM default zone, so a +0200 input stays +0200.
     */
    public static final DateTimeFormatter FORMATTER_FOR_DATE_WITH_TIMEZONE =
            DateTimeFormat.forPattern(DATE_FORMAT_STRING).withOffsetParsed();

    public static final DateTimeFormatter FORMATTER_FOR_DATE_WITHOUT_TIMEZONE =
            DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITHOUT_TIMEZONE);

    /**
     * Minute-precision SimpleDateFormat that prints in the JVM default zone; it is used only from
     * the synchronized formatToMinute.
     */
    private static final SimpleDateFormat FORMATTER_FOR_DATE_HOUR_MINUTES =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    public static final DateTimeFormatter FORMATTER_FOR_HOUR_MINUTE =
            DateTimeFormat.forPattern(HOUR_MINUTE_FORMAT_STRING);

    private static final Logger log = LoggerFactory.getLogger(TimeUtil.class);


    /**
     * An unknown zone id makes DateTimeZone.forID throw IllegalArgumentException.
     */
    public static String getCurrentTimeAsString(String timeZone) {
        DateTime now = new DateTime(System.currentTimeMillis(), DateTimeZone.forID(timeZone));
        return now.toString(TimeUtil.FORMATTER_FOR_DATE_WITH_TIMEZONE);
    }

    public static DateTime getCurrentTimeAsDateTime(String timeZone) {
        return new DateTime(System.currentTimeMillis(), DateTimeZone.forID(timeZone));
    }

    public static String getServerTimeAsString() {
        DateTime now = new DateTime();
        return now.toString(TimeUtil.FORMATTER_FOR_DATE_WITH_TIMEZONE);
    }

    public static DateTime getServerTimeAsDateTime() {
        return new DateTime();
    }

    public static String formatAsString(DateTime dateTime) {
        return dateTime.toString(FORMATTER_FOR_DATE_WITH_TIMEZONE);
    }

    /**
     * Keeps the instant and changes only the zone used for printing, so 10:00 +0000 shown in a
     * +0200 zone becomes 12:00 +0200.
     */
    public static String formatDatetimeInOtherZoneAsString(DateTime dateTime, TimeZone timeZone) {
        DateTime destDateTime = dateTime.withZone(DateTimeZone.forID(timeZone.getID()));
        return formatAsString(destDateTime);
    }

    public static String formatAsStringWithoutTimezone(DateTime dateTime) {
        return dateTime.toString(FORMATTER_FOR_DATE_WITHOUT_TIMEZONE);
    }

    /**
     * Returns null for null input; a string not matching DATE_FORMAT_STRING makes Joda throw
     * IllegalArgumentException.
     */
    public static DateTime parseToDateTime(String time) {
        if (time == null) {
            return null;
        }
        return FORMATTER_FOR_DATE_WITH_TIMEZONE.parseDateTime(time);
    }

    public static LocalDateTime parseToServerDateTime(String time) {
        LocalDateTime dt = null;
        if (time != null) {
            // The offset-free pattern produces exactly 19 characters, so anything longer is parsed
            // with the millis-and-offset pattern; parseLocalDateTime drops the offset and keeps
            // the written wall clock, so 10:00:00.000+0200 becomes local 10:00, not 08:00.
            if(time.length() > 19) {
                dt = FORMATTER_FOR_DATE_WITH_TIMEZONE.parseLocalDateTime(time);
            } else {
                dt = FORMATTER_FOR_DATE_WITHOUT_TIMEZONE.parseLocalDateTime(time);
            }
        }
        return dt;
    }

    /**
     * Formats minutes since midnight as HH:mm by zero-padding single digits: 570 gives 9 and 30,
     * hence "09:30", and 5 gives "00:05".
     */
    public static String timeToString(Integer minuteOfDay) {
        String hour = Integer.toString(minuteOfDay / 60);
        String minute = Integer.toString(minuteOfDay % 60);

        return (hour.length() == 2 ? hour : "0" + hour) + ":" + (minute.length() == 2 ? minute : "0" + minute);
    }

    /**
     * Inverse of timeToString: "09:30" drops the leading zero of each part and gives 9 * 60 + 30 =
     * 570; the input is expected to hold a colon and two digits on each side.
     */
    public static Integer timeToInteger(String time) {
        String[] parts = time.split(":");
        String hourStr = parts[0];
        String minuteStr = parts[1];
        Integer hour = hourStr.charAt(0) == '0' ? Integer.parseInt("" + hourStr.charAt(1)) : Integer.parseInt(hourStr);
        Integer minute = minuteStr.charAt(0) == '0' ? Integer.parseInt("" + minuteStr.charAt(1)) : Integer.parseInt(minuteStr);
        return hour * 60 + minute;
    }

    /**
     * Keeps the instant and rewrites it in UTC with ISO chronology, so a 10:00 +0200 input becomes
     * 08:00 +0000.
     */
    public static String toUTC(String isoDateTime) {
        DateTime dt = parseToDateTime(isoDateTime);
        dt = dt.withZone(DateTimeZone.UTC);
        dt = dt.toDateTimeISO();
        return formatAsString(dt);
    }

    /**
     * Expects a string without millis or offset; ".000" is appended, the parsed fields are kept
     * but reassigned to timeZone, and that instant is printed in UTC, so 10:00:00 in a zone at
     * +0200 on that date becomes 08:00:00.000+0000.
     */
    public static String toUTCFromTZ(String isoDateTime, TimeZone timeZone) {
        DateTime iso = DateTime.parse(isoDateTime + ".000").withZoneRetainFields(DateTimeZone.forID(timeZone.getID()));
        DateTime dt = iso.withZone(DateTimeZone.UTC);
        dt = dt.toDateTimeISO();
        return formatAsString(dt);
    }

    public static String toUTC(DateTime isoDateTime) {
        DateTime dt = isoDateTime.toDateTimeISO();
        dt = dt.withZone(DateTimeZone.UTC);
        return formatAsString(dt);
    }

    public static DateTime toDateTimeInTimeZone(String dateTime, TimeZone timeZone) {
        DateTime dt = parseToDateTime(dateTime);
        return dt.withZone(DateTimeZone.forID(timeZone.getID()));
    }

    /* =======================================================
    *  Methods for converting to and from  java.util.Calendar
    */

    public synchronized static String fromCalendar(final Calendar cal) {
        // Locks the class because DATE_FORMAT is shared; the text is printed in the JVM default
        // zone whatever zone the Calendar itself has.
        return DATE_FORMAT.format(cal.getTime());
    }

    /**
     * Returns a default-zone Calendar set to the parsed instant; a ParseException is rethrown as
     * an unchecked RuntimeException carrying only its message.
     */
    public synchronized static Calendar toCalendar(final String dateTimeStr) {
        try {
            Date d = DATE_FORMAT.parse(dateTimeStr);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c;
        } catch (ParseException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String toTime(DateTime dateTime) {
        return dateTime.toString(FORMATTER_FOR_HOUR_MINUTE);
    }

    /**
     * Joda numbers Monday 1 through Sunday 7, so these overloads return 0 for Monday through 6 for
     * Sunday.
     */
    public static int getWeekDayIndex(LocalDate date) {
        return date.getDayOfWeek() - 1;
    }

    public static int getWeekDayIndex(DateTime date) {
        return date.getDayOfWeek() - 1;
    }

    /**
     * The weekday is taken in the offset written in the string, not in UTC.
     */
    public static int getWeekDayIndex(String dateAsIsoString) {
        DateTime date = parseToDateTime(dateAsIsoString);
        return date.getDayOfWeek() - 1;
    }

    /**
     * Extracts whole hours and ignores minutes: "+05:30" gives 5, "-0300" gives -3, "Z" gives 0,
     * and an unsigned value uses its first two characters.
     */
    public static int getOffsetHours(String timeZone) {
        char prefix = timeZone.charAt(0);
        switch (prefix) {
            case '+':
                return Integer.parseInt(timeZone.substring(1, 3));
            case '-':
                return -Integer.parseInt(timeZone.substring(1, 3));
            case 'Z':
                return 0;
            default:
                return Integer.parseInt(timeZone.substring(0, 2));
        }
    }

    public static String toStringWithoutTimeZoneAndMillis(DateTime dateTime) {
        return dateTime.toString(FORMATTER_FOR_DATE_WITHOUT_TIMEZONE);
    }

    /**
     * Midnight is taken in the DateTime's own zone before converting, so for a +0200 date the
     * result is 22:00 of the previous day in UTC.
     */
    public static String getStartOfDayInUTCTimeForDateInTimeZone(DateTime date) {
        return toUTC(date.withTime(0, 0, 0, 0));
    }

    /**
     * Finds midnight in tz of the calendar day written in a UTC string and returns it in UTC;
     * converting to tz can move the day of year, so the code shifts one day to restore the UTC
     * calendar day.
     */
    public static String getStartOfDayFromUTCInTZ(String utcDateTime, TimeZone tz) {
        if (!(utcDateTime.endsWith("0000") || utcDateTime.endsWith("Z"))) {
            throw new IllegalArgumentException("getStartOfDayFromUTCInTZ only accepts dateTime string with +0000 as TZ");
        }
        DateTime dateTime = parseToDateTime(utcDateTime);

        DateTime backup = dateTime;
        dateTime = dateTime.withZone(DateTimeZone.forID(tz.getID()));
        if (dateTime.getDayOfYear() < backup.getDayOfYear()) {
            // A smaller day of year in a later year means the local time crossed year end, so one
            // day is subtracted; otherwise the local day lies behind and one day is added.
            if (dateTime.getYear() > backup.getYear()) {
                dateTime = dateTime.withFieldAdded(DurationFieldType.days(), -1);
            } else {
                dateTime = dateTime.withFieldAdded(DurationFieldType.days(), 1);
            }
        } else if (dateTime.getDayOfYear() > backup.getDayOfYear()) {
            // A larger day of year in an earlier year means the local time fell back across year
            // end, so one day is added; otherwise the local day lies ahead, e.g. 23:00 UTC in
            // +0200 is 01:00 the next day, and one day is subtracted.
            if (dateTime.getYear() < backup.getYear()) {
                dateTime = dateTime.withFieldAdded(DurationFieldType.days(), 1);
            } else {
                dateTime = dateTime.withFieldAdded(DurationFieldType.days(), -1);
            }
        }

        // Midnight is set in tz, so the UTC result carries tz's offset for that day, e.g. 22:00
        // UTC of the prior day for +0200.
        dateTime = dateTime.withTime(0, 0, 0, 0);
        return toUTC(dateTime);
    }

    public static String toLocalDateTimeStringInTimeZone(String utcDateTime, TimeZone timeZone) {
        // DateTime.parse uses the ISO parser, which accepts an offset; the instant is kept and
        // only printed in timeZone.
        DateTime dateTime = DateTime.parse(utcDateTime).withZone(DateTimeZone.forID(timeZone.getID()));
        return formatAsString(dateTime);
    }

    public static synchronized String buildDSTAdjustedUTCDateForTimeZone(String date, String time, TimeZone timeZone) {
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
        // The +0000 suffix only fixes the parsed fields; withZoneRetainFields moves the same wall
        // clock into timeZone, so 10:00 in a zone at +0100 in winter and +0200 in summer becomes
        // 09:00 or 08:00 UTC depending on the date.
        DateTime dateTime = DateTime.parse(date + "T" + time + ":00.000+0000").withZoneRetainFields(dateTimeZone);
        return toUTC(dateTime);
    }

    public static synchronized DateTime buildDSTAdjustedUTCDateForTimeZone(String dateTime, TimeZone timeZone) {
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
        // Same field-retaining step for a yyyy-MM-ddTHH:mm:ss string, but the DateTime is returned
        // in timeZone instead of being converted to UTC.
        return DateTime.parse(dateTime + ".000+0000").withZoneRetainFields(dateTimeZone);
    }

    public static synchronized String formatToDate(Date dateOfBirth) {
        String format = DATE_FORMAT.format(dateOfBirth);
        // The first ten characters are the yyyy-MM-dd part, computed in the JVM default zone.
        return format.substring(0, 10);
    }

    public static Calendar getCurrentTimeInTimeZoneOfBranch(TimeZone branchTimeZone) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Z")); // GMT
        // A null branch zone keeps the GMT calendar; otherwise a calendar in the branch zone
        // replaces it.
        if (branchTimeZone != null) {
            now = Calendar.getInstance(branchTimeZone);
        }
        return now;
    }

    public static boolean isSameMinute(String date1, String date2) {
        DateTime dt1 = FORMATTER_FOR_DATE_WITH_TIMEZONE.parseDateTime(date1);
        DateTime dt2 = FORMATTER_FOR_DATE_WITH_TIMEZONE.parseDateTime(date2);
        // Both values are truncated to the minute in the JVM default zone, so 10:00:01 and
        // 10:00:59 match, as do equal instants written with different offsets.
        return formatToMinute(dt1).equals(formatToMinute(dt2));
    }

    public static String formatToMinuteFromString(String date) {
        return formatToMinute(FORMATTER_FOR_DATE_WITH_TIMEZONE.parseDateTime(date));
    }

    public static synchronized String formatToMinute(DateTime dt) {
        return FORMATTER_FOR_DATE_HOUR_MINUTES.format(dt.toDate());
    }

    public static boolean isOverlapping(DateTime aStart, DateTime aEnd, DateTime bStart, DateTime bEnd) {
        Interval interval = new Interval(aStart, aEnd);
        Interval interval2 = new Interval(bStart, bEnd);

        // Joda intervals are half-open, so ranges that only touch, where aEnd equals bStart, do
        // not overlap; an end before its start makes the Interval constructor throw.
        return interval.overlaps(interval2);

    }

    private static Map<String, DateTimeZone> timeZoneCache = new ConcurrentHashMap<>();

    // Caches converted DateTimeZone instances per time zone id
    public static DateTimeZone getTimeZone(TimeZone timeZone) {
        // The first lookup of an id converts and stores the zone; later lookups with the same id
        // return the stored instance.
        if (!timeZoneCache.containsKey(timeZone.getID())) {
            timeZoneCache.put(timeZone.getID(), DateTimeZone.forTimeZone(timeZone));
        }
        return timeZoneCache.get(timeZone.getID());
    }
}
