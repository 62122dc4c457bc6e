package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.resourceresolver.CalcAppointment;
import com.raltarel.qp.calendar.util.CapacityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utility for calculating available calendar slots.
 */
public class CalendarAvailableSlotHelper {

	private CapacityHelper capacityHelper = new CapacityHelper();

	/**
	 * Get available slots. Determines available slots by looking at existing
	 * appointments and capacities for a day and considers
	 * booking offset and also for today already passed time slots.
	 *
	 * @param onlyDateNotTimeInUTC
	 *            date which to find available slots for should have time 00:00:00
	 *            in UTC translated from the originally requested date. (Translated
	 *            means the original date was a date in the timezone of the
	 *            location of the appointment profile that we have taken this into
	 *            consideration while moving the date to UTC.)
	 * @param ap
	 *            appointment profile we want to book
	 * @param durationOfService
	 *            duration for service, this in need to be known before getting
	 *            available slots to be able to calculate available slots.
	 * @param appointments
	 *            for the given day (0-24)
	 * @return list of available slots (HH:mm)
	 */
	public ArrayList<String> getAvailableSlots(DateTime onlyDateNotTimeInUTC, AppointmentProfile ap, Minutes durationOfService, List<CalcAppointment> appointments) {

		// Free slots come from capacity minus existing appointments. Offset and past-time
		// filtering happen afterwards.
		Collection<String> nonBookedSlots = capacityHelper.getFreeSlots(onlyDateNotTimeInUTC, appointments, ap, durationOfService);

		DateTimeZone branchTimeZone = DateTimeZone.forID(ap.getBranch().getTimeZone());
		// Same day, month and year, now in the branch zone. For example, midnight UTC on day 10
		// becomes midnight on day 10 in the branch zone, so day comparisons use the branch's
		// calendar.
		DateTime requestedDateTimeWithTimeZone = translateOnlyDateAndKeepTimeFromUTC(onlyDateNotTimeInUTC, branchTimeZone);
		
		DateTime bookingIsAllowedFrom = getBookingIsAllowedFrom(ap);

		ArrayList<String> availableSlots = filterSlotsIfUnavailableDueToPastTimeOrBookingRestrictions(requestedDateTimeWithTimeZone, bookingIsAllowedFrom, nonBookedSlots);

		return availableSlots;
	}

	/**
	 * Earliest bookable moment in branch time: now plus offset days, then plus offset minutes. For
	 * example, at 14:00 with 1 day and 90 minutes, booking opens at 15:30 the next day.
	 */
	DateTime getBookingIsAllowedFrom(AppointmentProfile ap) {
		DateTimeZone dateTimeZone = DateTimeZone.forID(ap.getBranch().getTimeZone());
		DateTime now = now(dateTimeZone);
		
		DateTime nowWithOffset = now.withFieldAdded(DurationFieldType.days(), ap.getBookingOffsetDays());
		nowWithOffset = nowWithOffset.withFieldAdded(DurationFieldType.minutes(), ap.getBookingOffsetMinutes());
		
		return nowWithOffset;
	}

	/**
	 * If the requested day is before the day of the booking offset no slots are
	 * available; on that same day only slots after the offset time are kept.
	 *
	 * @param requestedDayWithTimeZone
	 *            day for which slot is requested, with timezone
	 * @param dateTimeIncludingOffset
	 *            day and time that considers days booking offset
	 * @param slots
	 *            slots for the day as string, example 13:23. These slots are
	 *            filtered and only those that are valid according to bookingoffset.
	 * @return array of strings(HH:mm) which represents slots that are available
	 *         according to day in future and booking offsets
	 */
	ArrayList<String> filterSlotsIfUnavailableDueToPastTimeOrBookingRestrictions(DateTime requestedDayWithTimeZone, DateTime dateTimeIncludingOffset, Collection<String> slots) {
		ArrayList<String> availableSlots = new ArrayList<>();
		// Before the offset's day nothing is bookable. On that day only later slots remain. Any
		// later day keeps all slots.
		if (isRequestedDayBefore(requestedDayWithTimeZone, dateTimeIncludingOffset)) {
			return availableSlots;
		} else if (isTheSameDay(dateTimeIncludingOffset, requestedDayWithTimeZone)) {
			return removeSlotsThatAreUnavailableDueToOffset(dateTimeIncludingOffset, slots);
		} else {
			return new ArrayList<>(slots);
		}
	}

	private boolean isRequestedDayBefore(DateTime dateTimeWithTimeZone, DateTime dateTimeToCompareWith) {
		// Compares year and day-of-year fields, not instants, so each value's own zone decides its
		// day. Both arguments should share a zone.
		return dateTimeWithTimeZone.getYear() < dateTimeToCompareWith.getYear()
				|| (dateTimeWithTimeZone.getDayOfYear() < dateTimeToCompareWith.getDayOfYear() && dateTimeWithTimeZone.getYear() == dateTimeToCompareWith.getYear());
	}

	/**
	 * For slots for today, they can exist a booking offset making this day less
	 * bookable(earlier). Also time could be passed when requesting todays slots.
	 *
	 * @param dateTimeIncludingOffset
	 *            offset time and date
	 * @param slots
	 *            slots to filter out
	 * @return filtered slots
	 */
	ArrayList<String> removeSlotsThatAreUnavailableDueToOffset(DateTime dateTimeIncludingOffset, Collection<String> slots) {
		DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm");
		ArrayList<String> freeSlots = new ArrayList<>();
		for (String slot : slots) {
			// Slots must be HH:mm. Joda throws IllegalArgumentException for any other text.
			DateTime dateTime = dtf.parseDateTime(slot);
			// The slot's hour and minute are placed on the offset's date and zone, with seconds
			// and millis zeroed. isAfter is strict: with an offset of 09:30, slot 09:30 is dropped
			// and 09:45 kept.
			dateTime = dateTimeIncludingOffset.withTime(dateTime.getHourOfDay(), dateTime.getMinuteOfHour(), 0, 0);
			if (dateTime.isAfter(dateTimeIncludingOffset)) {
				freeSlots.add(slot);
			}
		}
		return freeSlots;
	}

	private boolean isTheSameDay(DateTime dateTimeWithTimeZone, DateTime now) {
		return dateTimeWithTimeZone.getDayOfYear() == now.getDayOfYear() && dateTimeWithTimeZone.getYear() == now.getYear();
	}

	/**
	 * Current date and time for the specified timezone
	 *
	 * @param dateTimeZone
	 *            e.g. Europe/London
	 * @return current time with correct timezone.
	 */
	DateTime now(DateTimeZone dateTimeZone) {
		// The only place this class reads the clock.
		return DateTime.now(dateTimeZone);
	}

	/**
	 * <strong>Can only be used by a UTC date, which is a date where all times has
	 * time 00:00 since it has no timezone.</strong>
	 * <p>
	 * Sets the given timezone but keeps the day, month, year and time fields of
	 * the UTC date.
	 *
	 * @param dateInUTC
	 *            a date with timezone UTC and a time of day of 00:00
	 * @param dateTimeZone
	 *            the desired timezone
	 * @return a datetime in the desired timezone the day,month,year is
	 *         day,month,year of passed date, time is 00:00:00
	 */
	DateTime translateOnlyDateAndKeepTimeFromUTC(DateTime dateInUTC, DateTimeZone dateTimeZone) {
		// Keeps the wall-clock fields and changes the instant, so the result is midnight in the
		// target zone rather than the same moment.
		return dateInUTC.withZoneRetainFields(dateTimeZone);
	}

	/**
	 * Counts number of available calendar slots.
	 *
	 * @param date
	 *            the date which to check. It must be a datetime which where all
	 *            time fields are 0, i.e. in UTC that means date is 'cut' from a UTC
	 *            date.
	 * @param ap
	 *            appointment profile
	 * @param durationOfService
	 *            duration of service(minutes)
	 * @param takenAppointments
	 *            list of taken appointments. Must contain all appointments that
	 *            should be considered, when calculating available slots.
	 * @return number of available calendar slots for the given day
	 */
	public int countAvailableSlotsForDay(DateTime date, AppointmentProfile ap, int durationOfService, List<CalcAppointment> takenAppointments) {

		// Here date goes to the filter as given, without being moved into the branch zone. Its
		// year and day fields are compared directly with the branch-time offset.
		Set<String> nonBookedSlots = capacityHelper.getFreeSlots(date, takenAppointments, ap, Minutes.minutes(durationOfService));

		DateTime bookingIsAllowedFrom = getBookingIsAllowedFrom(ap);

		ArrayList<String> availableSlots = filterSlotsIfUnavailableDueToPastTimeOrBookingRestrictions(date, bookingIsAllowedFrom, nonBookedSlots);

		return availableSlots.size();
	}
}
