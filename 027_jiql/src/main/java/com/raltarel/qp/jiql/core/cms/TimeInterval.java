/*
 * Models a weekly window given by a weekday and an HH:mm-HH:mm range, where a start later than the
 * stop runs past midnight into the next day. The from method parses the strings into two
 * Calendars, within tests a moment by weekday and minute of day, and msUntil gives the delay to
 * the next start. Only the weekday, hour and minute of the stored Calendars are ever read; their
 * date is not compared.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents a <tt>TimeInterval</tt> in a week.
 */
public class TimeInterval {

    /**
     * SimpleDateFormat is not thread-safe, and this one is shared by all calls, so parsing is done
     * under a lock on it.
     */
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

    private Calendar from;

    private Calendar to;

    private TimeInterval(Calendar from, Calendar to) {
        this.from = from;
        this.to = to;
    }

    public Calendar getFrom() {
        return from;
    }

    public void setFrom(Calendar from) {
        this.from = from;
    }

    public Calendar getTo() {
        return to;
    }

    public void setTo(Calendar to) {
        this.to = to;
    }

    /**
     * Tests if the time is within this interval.
     * 
     * @param cal
     *            The time to match.
     * @return <tt>true</tt> if the parameter time is within this interval,
     *         <tt>false</tt> if not.
     */
    public boolean within(Calendar cal) {
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int fromDay = from.get(Calendar.DAY_OF_WEEK);
        int toDay = to.get(Calendar.DAY_OF_WEEK);
        int fromHour = from.get(Calendar.HOUR_OF_DAY);
        int toHour = to.get(Calendar.HOUR_OF_DAY);
        int fromMinute = from.get(Calendar.MINUTE);
        int toMinute = to.get(Calendar.MINUTE);
        // In the same-day case the minute of day must fall between the bounds, both inclusive. For
        // mon 09:00-17:00, Monday 12:30 gives 750, which lies within 540 to 1020, so it matches.
        if (fromDay == toDay) {
            if (weekDay != fromDay || weekDay != toDay) {
                return false;
            }

            if (hour * 60 + minute >= fromHour * 60 + fromMinute && hour * 60 + minute <= toHour * 60 + toMinute) {
                return true;
            }
            return false;
        }

        // Across midnight only the start and end weekdays are checked. For fri 22:00-02:00, Friday
        // 23:15 (1395 >= 1320) and Saturday 01:00 (60 <= 120) both match, and any other day does
        // not.
        if (weekDay == fromDay) { // over midnight handling
            if (hour * 60 + minute >= fromHour * 60 + fromMinute) {
                return true;
            }
            return false;
        } else if (weekDay == toDay) { // over midnight handling
            if (hour * 60 + minute <= toHour * 60 + toMinute) {
                return true;
            }
            return false;
        }

        return false;
    }

    public static TimeInterval from(String day, String time) throws QException {
        try {
            Calendar fromCalendar = Calendar.getInstance();
            Calendar toCalendar = Calendar.getInstance();

            // The time must be exactly two parts around a dash. Any failure in this method,
            // including this one, surfaces as E5091 with the time string.
            String[] timeParts = time.split("-");
            if (timeParts.length != 2) {
                throw new QException(QExceptionCode.E5091, new String[] { time });
            }

            Date startTime = null;
            Date stopTime = null;
            synchronized (timeFormatter) {
                startTime = timeFormatter.parse(timeParts[0]);
                stopTime = timeFormatter.parse(timeParts[1]);
            }
            // A start later than the stop marks an interval that ends on the following weekday,
            // for example 22:00-02:00.
            boolean isMultiday = startTime.compareTo(stopTime) > 0;

            int firstDay = -1;
            if ("mon".equalsIgnoreCase(day)) {
                firstDay = Calendar.MONDAY;
            } else if ("tue".equalsIgnoreCase(day)) {
                firstDay = Calendar.TUESDAY;
            } else if ("wed".equalsIgnoreCase(day)) {
                firstDay = Calendar.WEDNESDAY;
            } else if ("thu".equalsIgnoreCase(day)) {
                firstDay = Calendar.THURSDAY;
            } else if ("fri".equalsIgnoreCase(day)) {
                firstDay = Calendar.FRIDAY;
            } else if ("sat".equalsIgnoreCase(day)) {
                firstDay = Calendar.SATURDAY;
            } else if ("sun".equalsIgnoreCase(day)) {
                firstDay = Calendar.SUNDAY;
            }

            // Fields are set on calendars holding the current time, so seconds and milliseconds
            // are zeroed to make the bounds exact minutes.
            fromCalendar.set(Calendar.DAY_OF_WEEK, firstDay);
            fromCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
            fromCalendar.set(Calendar.MINUTE, startTime.getMinutes());
            fromCalendar.set(Calendar.SECOND, 0);
            fromCalendar.set(Calendar.MILLISECOND, 0);

            if (isMultiday) {
                toCalendar.set(Calendar.DAY_OF_WEEK, firstDay + 1);
            } else {

                toCalendar.set(Calendar.DAY_OF_WEEK, firstDay);
            }
            toCalendar.set(Calendar.HOUR_OF_DAY, stopTime.getHours());
            toCalendar.set(Calendar.MINUTE, stopTime.getMinutes());
            toCalendar.set(Calendar.SECOND, 0);
            toCalendar.set(Calendar.MILLISECOND, 0);

            return new TimeInterval(fromCalendar, toCalendar);
        } catch (Exception e) {
            throw new QException(QExceptionCode.E5091, new String[] { time });
        }
    }

    /**
     * Calculates the number of ms until the start of the interval.
     * 
     * @param now
     *            The current time.
     * @return The number of milliseconds until the start of the interval.
     */
    public long msUntil(Calendar now) {
        // The start is rebuilt on a calendar holding the system's current time rather than on now,
        // and if now is already past it, one week is added. For a start of Monday 09:00 and a now
        // of Monday 10:00 in that week, the result is 604,800,000 - 3,600,000 = 601,200,000 ms.
        Calendar copyFrom = Calendar.getInstance();
        copyFrom.set(Calendar.DAY_OF_WEEK, from.get(Calendar.DAY_OF_WEEK));
        copyFrom.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
        copyFrom.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
        copyFrom.set(Calendar.SECOND, 0);
        copyFrom.set(Calendar.MILLISECOND, 0);
        if (now.getTimeInMillis() > copyFrom.getTimeInMillis()) {
            copyFrom.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return copyFrom.getTimeInMillis() - now.getTimeInMillis();
    }
}
