/*
 * Builds an iCalendar VEVENT text for one appointment. The stamp, start and end times are
 * converted from the branch time zone and written as UTC-style timestamps. All the work happens in
 * toString, so each call stamps the current time afresh.
 */
package com.raltarel.qp.notification.integration.sms.util;

import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTimeZone;

public class AppointmentCalendarHelper {

    private AppointmentWrapper appointment;

    public AppointmentCalendarHelper(AppointmentWrapper appointment) {
        this.appointment = appointment;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The DESCRIPTION and SUMMARY values are written as literal brace tokens, and nothing here
        // fills them in.
        buffer = buffer.append("BEGIN:VCALENDAR\n" + "VERSION:2.0\n"
                + "BEGIN:VEVENT\n" + "DTSTAMP:"
                + generateUTCDate(new Date(), appointment.getBranchTimeZoneID()) + "\n"
                + "DTSTART:"
                + generateUTCDate(appointment.getStartTime(), appointment.getBranchTimeZoneID())
                + "\n"
                + "DTEND:"
                + generateUTCDate(appointment.getEndTime(), appointment.getBranchTimeZoneID())
                + "\n"
                + "DESCRIPTION:"
                + "{CALENDER_DESCRIPTION}\n"
                + "SUMMARY:"
                + "{CALENDER_SUMMARY}\n"
                + "END:VEVENT\n" + "END:VCALENDAR");
        return buffer.toString();
    }

    private String generateUTCDate(Date date, String timeZone) {
        DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
        // The millis are read as wall-clock time in the branch zone and shifted by that zone's
        // offset, so at UTC+2 a stored 10:00 becomes 08:00. The result is then formatted in the
        // JVM default zone before the Z is appended.
        date = new Date(dateTimeZone.convertLocalToUTC(date.getTime(), false));
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(date) + "Z";
    }

}
