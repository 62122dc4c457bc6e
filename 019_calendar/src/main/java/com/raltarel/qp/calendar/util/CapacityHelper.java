package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.CapacityBlock;
import com.raltarel.qp.calendar.model.CapacityDay;
import com.raltarel.qp.calendar.resourceresolver.CalcAppointment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class CapacityHelper {

    /**
     * Counts number of plannable slots of whole day. Taking slotLength, capacity and appointment duration
     * into consideration. All appointments are blocking the capacity for the entire duration.
     * @param capacity
     * @param slotLength
     * @param duration
     * @param weekDay
     * @return number of plannable slots
     */
    public int countNumberOfPlannableSlotsOfDay(final Capacity capacity, final int slotLength, final Minutes duration,
            final int weekDay) {

        // Convert capacity times to integer
        int startMinute = TimeUtil.timeToInteger(capacity.getStart());
        int endMinute = TimeUtil.timeToInteger(capacity.getEnd());
        // Start with 0 slots for the day
        int slots = 0;
        // Check the day capacity
        if (capacity.getCapacityDays() != null) {
            CapacityDay cd = getCapacityDay(capacity, weekDay);
            if (cd != null && cd.isBookable()) {
                // Maximum scheduled slot should have one duration within capacity
                for (int time = startMinute; time + duration.getMinutes() <= endMinute; time += slotLength) {
                    // With no blocks for the day, every start counts as a slot.
                    if (cd.getCapacityBlocks() != null && cd.getCapacityBlocks().size() > 0) {
                        boolean overlapsBlock = false;
                        for (CapacityBlock cb : cd.getCapacityBlocks()) {
                            int blockStart = TimeUtil.timeToInteger(cb.getStart());
                            int blockEnd = TimeUtil.timeToInteger(cb.getEnd());
                            // Appointment starts before block but extends into block
                            // or appointment starts within block
                            if ((time <= blockStart && time + duration.getMinutes() > blockStart)
                                    || (time > blockStart && time < blockEnd)) {
                                overlapsBlock = true;
                                break;
                            }
                        }
                        if (!overlapsBlock) {
                            slots++;
                        }
                    } else {
                        slots++;
                    }
                }
            }
        }
        return slots;
    }

    /**
     * Returns list of start times for free appointment slots depending on slotinterval + capacity
     *
     * @param dateWithWronglyAdjustedTimeOfSearch date to lookup free dates
     * @param appointments appointments for the date
     * @param ap appointment profile for the date
     * @param duration duration of the search (eg Minutes(15), or Minutes(1440))
     * @return set of free timeslots
     */
    public Set<String> getFreeSlots(DateTime dateWithWronglyAdjustedTimeOfSearch, List<CalcAppointment> appointments,
                                    AppointmentProfile ap, Minutes duration) {
        final Capacity capacity = ap.getCapacity();
        final int interval = ap.getInterval();
        TimeZone timeZone = ap.getBranch().getFullTimeZone();

        final CapacityDay capacityDay = getCapacityDay(capacity, TimeUtil.getWeekDayIndex(dateWithWronglyAdjustedTimeOfSearch));
        return getFreeSlots(dateWithWronglyAdjustedTimeOfSearch, appointments, capacity, capacityDay, duration, interval,
                timeZone);
    }

    /**
     * Returns list of start times for free appointment slots depending on slotinterval + capacity
     * @param dateWithWronglyAdjustedTimeOfSearch date to lookup free dates
     * @param appointments appointments for the date
     * @param capacity Capacity filter object
     * @param capacityDay Specific Capacity day filter
     * @param duration duration of the search (eg Minutes(15), or Minutes(1440))
     * @param timeZone TimeZone for branch of appointment profile this capacity is for, relevant for daylight saving time (UTC has none!)
     * @return set of free timeslots
     */
    Set<String> getFreeSlots(DateTime dateWithWronglyAdjustedTimeOfSearch, List<CalcAppointment> appointments, Capacity capacity,
                             CapacityDay capacityDay, Minutes duration, int interval, TimeZone timeZone) {
        // Keeps the date and time fields and reinterprets them in the branch zone, so withTime
        // below sets local wall-clock times that account for daylight saving.
        DateTime onlyDateWithTimeZone = dateWithWronglyAdjustedTimeOfSearch.withZoneRetainFields(TimeUtil.getTimeZone(timeZone));
        final Set<String> timeSlots = new HashSet<String>();

        // No capacity day for the weekday means no free slots.
        if (capacityDay == null)
            return timeSlots;

        final Integer startMinute = TimeUtil.timeToInteger(capacity.getStart());
        final Integer endMinute = TimeUtil.timeToInteger(capacity.getEnd());

        // interval must be positive, or the loop never ends.
        for (int currentTime = startMinute; currentTime + duration.getMinutes() <= endMinute.intValue(); currentTime += interval) {
            // Splits minutes into hour and minute. Example: 570 becomes 09:30.
            DateTime dateTimeWithTimeZone = onlyDateWithTimeZone.withTime(currentTime / 60, currentTime % 60,0,0);
            // The capacity block check runs first. Appointments are only checked when no block
            // overlaps.
            boolean free =  isNotBlockedByCapacityBlock(capacityDay, currentTime, duration.getMinutes()) &&
                            isNotBlockedByAppointments(dateTimeWithTimeZone, appointments, dateTimeWithTimeZone.plusMinutes(duration.getMinutes()));
            if (free) {
                // Slots are returned as time strings in a HashSet, so they carry no order.
                timeSlots.add(TimeUtil.timeToString(currentTime));
            }
        }
        return timeSlots;
    }

    public static boolean isNotBlockedByAppointments(DateTime dateTimeWithTimeZone,
                                                     List<CalcAppointment> appointments,
                                                     DateTime periodEnd) {
        DateTime periodStart = dateTimeWithTimeZone;

        for (CalcAppointment appt : appointments) {
            // Any all-day appointment in the list blocks every slot, whatever its date.
            if (appt.getAllDay()) {
                return false;
            }
            if (TimeUtil.isOverlapping(periodStart, periodEnd, appt.getStartDateTime(), appt.getEndDateTime())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same overlap rule as countNumberOfPlannableSlotsOfDay. A null day or null block
     * list counts as not blocked.
     */
    public static boolean isNotBlockedByCapacityBlock(CapacityDay capacityDay, int currentTime, int totalDuration) {
        if (capacityDay != null && capacityDay.getCapacityBlocks() != null) {
            for (CapacityBlock cb : capacityDay.getCapacityBlocks()) {
                int blockStart = TimeUtil.timeToInteger(cb.getStart());
                int blockEnd = TimeUtil.timeToInteger(cb.getEnd());
                // currentTime matches the start of the capacityblock exactly
                // or the capacityblock starts somewhere within the timeslot being checked
                // ||
                // currentTime is somewhere within a capacity block
                // or capacityblock ends within the timeslot being checked
                if ((currentTime <= blockStart && currentTime + totalDuration > blockStart)
                || (currentTime > blockStart && currentTime < blockEnd)){
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * True only when the weekday has a bookable day and no single block covers the whole capacity
     * window. Partial blocks do not count. getCapacityDays() must be non-null here.
     */
    public static boolean hasCapacityForDate(int weekDay, Capacity capacity) {
        final int capacityStart = TimeUtil.timeToInteger(capacity.getStart());
        final int capacityEnd = TimeUtil.timeToInteger(capacity.getEnd());

        for (CapacityDay cd : capacity.getCapacityDays()) {
            if (cd.getWeekdayId().intValue() == weekDay) {
                // If the capacity of the day isn't set as bookable, no need to
                // look at blocks; we don't have capacity
                if (!cd.isBookable()) {
                    return false;
                }

                if (cd.getCapacityBlocks() != null) {
                    for (CapacityBlock cb : cd.getCapacityBlocks()) {
                        final Integer blockStart = TimeUtil.timeToInteger(cb.getStart());
                        final Integer blockEnd = TimeUtil.timeToInteger(cb.getEnd());

                        // If the block starts before the capacity start time
                        // and ends after capacity end, we don't have any
                        // capacity
                        // If we reach this code, the capacity day may still be
                        // marked as bookable, but when we look at the whole day
                        // we can see that we might as well give up
                        if (capacityStart >= blockStart.intValue() && capacityEnd <= blockEnd.intValue()) {
                            return false;
                        }
                    }
                }
                // If we have made it this far, we have capacity and we should
                // be able to sleep well tonight
                return true;
            }
        }
        // If we have made it this far, the capacity doesn't tell us when it is
        // bookable, so it still won't be bookable
        return false;
    }

    /**
     * The requested window must lie within the capacity hours and touch no block. Weekday matching
     * and the null-days rule are the same as in hasCapacityForDate.
     */
    public boolean hasCapacityForDateAndTime(int weekDay, Capacity capacity, Integer startMinute, Integer endMinute) {
        final int capacityStart = TimeUtil.timeToInteger(capacity.getStart());
        final int capacityEnd = TimeUtil.timeToInteger(capacity.getEnd());

        for (CapacityDay cd : capacity.getCapacityDays()) {
            if (cd.getWeekdayId().intValue() == weekDay) {
                // If the capacity of the day isn't set as bookable, no need to
                // look at blocks; we don't have capacity
                if (!cd.isBookable()) {
                    return false;
                }
                // Expected capacity must be inside capacity hours of branch
                if (capacityStart > startMinute || capacityEnd < endMinute) {
                    return false;
                }

                if (cd.getCapacityBlocks() != null) {
                    for (CapacityBlock cb : cd.getCapacityBlocks()) {
                        final Integer blockStart = TimeUtil.timeToInteger(cb.getStart());
                        final Integer blockEnd = TimeUtil.timeToInteger(cb.getEnd());

                        // If the block starts before the capacity start time
                        // and ends after capacity end, we don't have any
                        // capacity
                        // If we reach this code, the capacity day may still be
                        // marked as bookable, but when we look at the whole day
                        // we can see that we might as well give up
                        if (capacityStart >= blockStart.intValue() && capacityEnd <= blockEnd.intValue()) {
                            return false;
                        }

                        // Half-open intervals: a request 600-720 and a block 720-780 do not
                        // overlap, but 600-730 does.
                        if (startMinute < blockEnd && endMinute > blockStart) {
                            return false;
                        }
                    }
                }
                // If we have made it this far, we have capacity and we should
                // be able to sleep well tonight
                return true;
            }
        }
        // If we have made it this far, the capacity doesn't tell us when it is
        // bookable, so it still won't be bookable
        return false;
    }

    /**
     * Return capacity day for capacity and weekday index.
     * @param capacity
     * @param weekDay index of weekday in capacity
     * @return CapacityDay, possibly null if not found
     */
    public CapacityDay getCapacityDay(final Capacity capacity, int weekDay) {
        if (capacity.getCapacityDays() != null) {
            for (CapacityDay cd : capacity.getCapacityDays()) {
                if (cd.getWeekdayId().intValue() == weekDay) {
                    return cd;
                }
            }
        }
        return null;
    }
}
