/*
 * Date and time helpers. They format an instant or a calendar with a pattern, convert a parsed
 * time string to HHmm, and read single fields of the current time as ints. The pattern constants
 * are formats for these calls, and each call builds its own SimpleDateFormat.
 */
package com.raltarel.qp.notification.integration.sms.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C {

    public static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    public static final String TIME_FORMAT = "HH:mm:ss z";
    public static final String TIME_TINY_FORMAT = "HH:mm";
    public static final String APPOINTMENT_PHONE_OTHER = "phoneNumber";

    private static final Logger log = LoggerFactory.getLogger(C.class);
    /***
     *
     * @return The current day of the month(1- 31)
     */
    public static int getCurrentDayAsNumber() {
        return getCurrentDateComponentAsInt("dd");
    }
    /***
     *
     * @return The current month of the year(1- 12)
     */
    public static int getCurrentMonthAsNumber() {
        return getCurrentDateComponentAsInt("MM");
    }
    /***
     *
     * @return The current year as integer
     */
    public static int getCurrentYearAsNumber() {
        return getCurrentDateComponentAsInt("yyyy");
    }
    /***
     *
     * @return The current hour in day (0-23)
     */
    public static int getCurrentHourAsNumber() {
        return getCurrentDateComponentAsInt("HH");
    }
    /***
    *
    * @return The current minutes in hour (0-59)
    */
   public static int getCurrentMinuteAsNumber() {
       return getCurrentDateComponentAsInt("mm");
   }


    /**
     * Formats in the calendar's own time zone, because setCalendar hands that calendar to the
     * formatter.
     */
    public static String getFormattedDate(GregorianCalendar gCal, String format) {
        SimpleDateFormat SDF = new SimpleDateFormat(format);
        SDF.setCalendar(gCal);
        return SDF.format(gCal.getTime());
    }

    public static String getFormattedDate(long time, String format) {
        // The new calendar carries the JVM default zone, so the output depends on that zone.
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(time);
        return getFormattedDate(c, format);
    }

    /**
     * Returns "" when the input does not parse. The output is formatted in the JVM default zone,
     * so "14:05:00 UTC" parsed with TIME_FORMAT gives "1405" only on a host whose default zone is
     * UTC.
     */
    public static String getHHMMFromFormattedString(String time, String format) {
        String result = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat(format);
        SimpleDateFormat outputFormat = new SimpleDateFormat("HHmm");
        try {
            Date date = inputFormat.parse(time);
            result = outputFormat.format(date);
        } catch (ParseException e) {
           log.debug("Error in parsing HHMM from String: " + time);
        }
        return result;

    }

    private static int getCurrentDateComponentAsInt(String component) {
        SimpleDateFormat sdf = new SimpleDateFormat(component);
        sdf.setTimeZone(TimeZone.getDefault());
        // Formats the current time with a one-field pattern and parses the text, so "07" for "dd"
        // becomes 7. Each call reads the clock afresh, so separate calls for day and month come
        // from different instants.
        return Integer.parseInt(sdf.format(new Date()));
    }
}
