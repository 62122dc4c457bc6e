/*
 * Supplies the type, day, time and seconds fields that CalculateTimesUtil reads.
 */
package com.raltarel.qp.stat.calculation;

public interface CalculableTimesEvent {

	Long getEventTypeKey();

	Integer getDateKey();

	Integer getTimeKey();

	Integer getTimeSeconds();

}
