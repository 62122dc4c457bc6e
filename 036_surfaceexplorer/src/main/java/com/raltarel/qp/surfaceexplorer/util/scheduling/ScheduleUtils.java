/*
 * Static helpers for month-based scheduling: one selects the mappings that touch a selected month,
 * and the other steps a Calendar back by one day in place.
 */
package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleUtils {

    /**
     * Returns a new list, in input order, holding only the mappings that mappingWithinInterval
     * accepts. The input list is not changed.
     */
    public static <T> List<ScheduleMapping<T>> filterForSelectedMonth(List<ScheduleMapping<T>> mappingsToFilter,
                                                                      Calendar selectedDate) {
        List<ScheduleMapping<T>> filteredMappings = new ArrayList<ScheduleMapping<T>>();
        for (ScheduleMapping<T> mapping : mappingsToFilter) {
            boolean mappingWithinInterval = mappingWithinInterval(mapping, selectedDate);
            if (mappingWithinInterval) {
                filteredMappings.add(mapping);
            }
        }
        return filteredMappings;
    }

    /**
     * A mapping touches the month when it starts in it, ends in it, or starts in an earlier month
     * and ends in a later one. A null end date counts as never ending. Example: a mapping starting
     * 15 Nov 2023 with no end is accepted for March 2024 by the third rule.
     */
    public static <T> boolean mappingWithinInterval(ScheduleMapping<T> mapping,
                                                    Calendar selectedDate) {
        boolean withingInterval = false;
        Calendar startDate = mapping.getStartDate();
        Calendar endDate = mapping.getEndDate();

        boolean startInSameYear = startDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR);
        boolean startInSameMonth = startDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH);

        boolean endInSameYear = false;
        boolean endInSameMonth = false;
        if (endDate != null) {
            endInSameYear = endDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR);
            endInSameMonth = endDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH);
        }

        boolean startInEarlierMonth = startDate.get(Calendar.YEAR) < selectedDate.get(Calendar.YEAR);
        startInEarlierMonth |= startDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
                && startDate.get(Calendar.MONTH) < selectedDate.get(Calendar.MONTH);

        boolean endInLaterMonth = true;
        if (mapping.getEndDate() != null) {
            endInLaterMonth = endDate.get(Calendar.YEAR) > selectedDate.get(Calendar.YEAR);
            endInLaterMonth |= endDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
                    && endDate.get(Calendar.MONTH) > selectedDate.get(Calendar.MONTH);
        }

        if (startInSameYear && startInSameMonth) {
            withingInterval = true;
        } else if (endInSameYear && endInSameMonth) {
            withingInterval = true;
        } else if (startInEarlierMonth && endInLaterMonth) {
            withingInterval = true;
        }
        return withingInterval;
    }

    /**
     * Calendar.roll changes one field without carrying into larger ones, so on the first of a
     * month the month, and in January also the year, are stepped back by hand before the day wraps
     * to the new month's last day. Example: 1 Jan 2024 becomes 1 Jan 2023, then 1 Dec 2023, then
     * 31 Dec 2023.
     */
    public static void decreaseByOneDay(Calendar date) {
        boolean firstDayInMonth = date.get(Calendar.DAY_OF_MONTH) == date.getActualMinimum(Calendar.DAY_OF_MONTH);

        if (firstDayInMonth) {
            boolean firstMonthInYear = date.get(Calendar.MONTH) == date.getActualMinimum(Calendar.MONTH);

            if (firstMonthInYear) {
                date.roll(Calendar.YEAR, false);
            }
            date.roll(Calendar.MONTH, false);
        }
        date.roll(Calendar.DAY_OF_MONTH, false);
    }

}
