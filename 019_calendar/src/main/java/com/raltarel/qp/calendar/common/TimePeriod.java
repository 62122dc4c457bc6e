package com.raltarel.qp.calendar.common;

/**
 * Time period.
 */
public enum TimePeriod
{
	/**
	 * Time period of one day.
	 */
	DAY,

	/**
	 * Time period of one week.
	 */
	WEEK,

	/**
	 * Time period of one month.
	 */
	MONTH
}
