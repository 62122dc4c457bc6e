/*
 * describes one day on a schedule timeline as a day number plus today, weekend and passed flags;
 * no range check is made on the number and no flag is derived here, so callers must set them all.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import java.io.Serializable;

public class TimelineDay  implements Serializable{

	private int day;
	private boolean today;
	private boolean weekend;
	private boolean passed;
	
	public TimelineDay() {
		super();
	}
	/**
	 * leaves all three flags false.
	 */
	public TimelineDay(int day) {
		super();
		this.day = day;
	}
	
	public TimelineDay(int day, boolean today, boolean weekend, boolean passed) {
		super();
		this.day = day;
		this.today = today;
		this.weekend = weekend;
		this.passed = passed;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	public boolean isToday() {
		return today;
	}
	public void setToday(boolean today) {
		this.today = today;
	}
	public boolean isWeekend() {
		return weekend;
	}
	public void setWeekend(boolean weekend) {
		this.weekend = weekend;
	}
	public boolean isPassed() {
		return passed;
	}
	public void setPassed(boolean passed) {
		this.passed = passed;
	}
	
	
	
	
}
