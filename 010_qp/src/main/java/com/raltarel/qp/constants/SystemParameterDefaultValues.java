/*
 * Holds default end-of-day statistics schedules; toString returns the raw schedule string, not the
 * constant name.
 */
package com.raltarel.qp.constants;

public enum SystemParameterDefaultValues {

    /**
     * Quartz-style cron: second 0, minute 5, hour 0, every day.
     */
    STAT_END_OF_DAY_SCHEDULE_AGENT("0 5 0 ? * SUN-SAT"),
    STAT_END_OF_DAY_SCHEDULE_CENTRAL("01:00");

    private String defaultValue;

    SystemParameterDefaultValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return defaultValue;
    }
}
