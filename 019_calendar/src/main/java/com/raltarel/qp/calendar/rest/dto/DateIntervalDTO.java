/*
 * Holds one interval between two date time strings, with an optional count beside it.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;

/**
 * A time interval given as two ISO date time strings.
 */
public class DateIntervalDTO implements Serializable {

	private String start;
	private String end;
	/**
	 * Null until set; nothing in this class fills it.
	 */
	private Integer cnt;

	public DateIntervalDTO() {
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	/**
	 * The number of resources available in the interval.
	 */
	public Integer getCnt() {
		return cnt;
	}

	public void setCnt(Integer cnt) {
		this.cnt = cnt;
	}
}
