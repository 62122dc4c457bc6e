/*
 * holds one cell of a ScheduleRow: the TimelineDay it falls on, a ScheduleValue, one
 * ScheduleNodeType and a changed flag, all set through the four-argument constructor or the
 * setters. The start and end calendars are set only through their own setters, so they stay null
 * after either constructor.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.domain.vm.ScheduleValue;

import java.io.Serializable;
import java.util.Calendar;

public class ScheduleItem implements Serializable {
	
	private TimelineDay dayOfMonth;
	private ScheduleValue scheduleValue;
	private ScheduleNodeType nodeType;
	/**
	 * plain flag with no logic here; it is only stored and returned, and starts false with the
	 * no-argument constructor.
	 */
	private boolean changed;
	
	private Calendar dateOfStart;
	private Calendar dateOfEnd;
	
	public ScheduleItem() {
		super();
	}
	/**
	 * leaves dateOfStart and dateOfEnd null; set them separately when a cell needs dates.
	 */
	public ScheduleItem(ScheduleNodeType nodeType, TimelineDay dayOfMonth,
			ScheduleValue scheduleValue, boolean changed) {
		super();
		this.nodeType = nodeType;
		this.dayOfMonth = dayOfMonth;
		this.scheduleValue = scheduleValue;
		this.changed = changed;
	}
	
	public TimelineDay getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(TimelineDay dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public ScheduleValue getScheduleValue() {
		return scheduleValue;
	}

	public void setScheduleValue(ScheduleValue scheduleValue) {
		this.scheduleValue = scheduleValue;
	}

	public ScheduleNodeType getNodeType() {
		return nodeType;
	}
	public void setNodeType(ScheduleNodeType nodeType) {
		this.nodeType = nodeType;
	}
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	public Calendar getDateOfStart() {
		return dateOfStart;
	}
	public void setDateOfStart(Calendar dateOfStart) {
		this.dateOfStart = dateOfStart;
	}
	public Calendar getDateOfEnd() {
		return dateOfEnd;
	}
	public void setDateOfEnd(Calendar dateOfEnd) {
		this.dateOfEnd = dateOfEnd;
	}
	
	
}
