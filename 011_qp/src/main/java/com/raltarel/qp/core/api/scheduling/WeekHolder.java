/*
 * Decides whether a Calendar date falls on a weekend by mapping its day of week to a three-letter
 * constant. That constant is then looked up in the set given at construction. No other state is
 * involved, so the answer depends only on that set and the date's day.
 */
package com.raltarel.qp.core.api.scheduling;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Set;

public class WeekHolder implements Serializable {
    
    /**
     * UID.
     */
    private static final long serialVersionUID = 3168707203453005764L;
    
    public static final String MONDAY = "Mon";
    public static final String TUESDAY = "Tue";
    public static final String WEDNESDAY = "Wed";
    public static final String THURSDAY = "Thu";
    public static final String FRIDAY = "Fri";
    public static final String SATURDAY = "Sat";
    public static final String SUNDAY = "Sun";
    
    /**
     * Must be non-null, because isWeekend calls contains on it. Entries must match the constants
     * exactly, so "sat" or "Saturday" never counts as a weekend day.
     */
    private final Set<String> weekendDays;
    
    public WeekHolder(Set<String> weekendDays) {
        this.weekendDays = weekendDays;
    }
    
    public boolean isWeekend(Calendar date) {
        boolean isWeekend = false;
        
        // Example: for a Friday, DAY_OF_WEEK gives Calendar.FRIDAY, and the result is
        // contains("Fri"). With the set {"Fri", "Sat"} that gives true.
        switch (date.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                isWeekend = weekendDays.contains(SUNDAY);
                break;
            case Calendar.MONDAY:
                isWeekend = weekendDays.contains(MONDAY);
                break;
            case Calendar.TUESDAY:
                isWeekend = weekendDays.contains(TUESDAY);
                break;
            case Calendar.WEDNESDAY:
                isWeekend = weekendDays.contains(WEDNESDAY);
                break;
            case Calendar.THURSDAY:
                isWeekend = weekendDays.contains(THURSDAY);
                break;
            case Calendar.FRIDAY:
                isWeekend = weekendDays.contains(FRIDAY);
                break;
            case Calendar.SATURDAY:
                isWeekend = weekendDays.contains(SATURDAY);
                break;
            // Any value outside the seven day cases leaves the result at its initial false.
            default:
                // do nothing
        }
        
        return isWeekend;
    }
}
