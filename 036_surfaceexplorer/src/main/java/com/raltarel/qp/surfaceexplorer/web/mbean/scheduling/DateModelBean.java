/*
 * Holds the scheduling page's date state shared by the controllers: the selected month as a
 * Calendar, the selected day number, and the cached timeline and week holder. It also renders the
 * selected, previous and next month names in the locale of the current JSF view.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.api.scheduling.WeekHolder;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.faces.context.FacesContext;

public class DateModelBean {

	private List<TimelineDay> currentTimeline;
	/**
	 * Controllers change this Calendar in place through getSelectedDate, so all callers share one
	 * instance.
	 */
	private Calendar selectedDate = Calendar.getInstance();
	private int selectedDayOfMonth;
	private WeekHolder weekHolder;

	/**
	 * Goes back to the current month and drops the cached timeline and week holder so they are
	 * built again; selectedDayOfMonth keeps its value.
	 */
	public void reset() {
		currentTimeline = null;
		selectedDate = Calendar.getInstance();
		weekHolder = null;
	}

	public List<TimelineDay> getCurrentTimeline() {
		return currentTimeline;
	}

	public void setCurrentTimeline(final List<TimelineDay> currentTimeline) {
		this.currentTimeline = currentTimeline;
	}

	public Calendar getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(final Calendar selectedDate) {
		this.selectedDate = selectedDate;
	}

	public String getCurrentYear() {
		return Integer.toString(selectedDate.get(Calendar.YEAR));
	}

	public String getCurrentMonth() {
		// This needs an active FacesContext with a view root, so it works only while a JSF request
		// is being handled.
		final Locale currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return selectedDate.getDisplayName(Calendar.MONTH, Calendar.LONG, currentLocale);
	}

	public String getPreviousMonth() {
		final Calendar temp = Calendar.getInstance();
		// first day of month, so setting a shorter month does not overflow into the next one
		temp.set(Calendar.DAY_OF_MONTH, 1);
		temp.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
		// Only the month name is used, so roll's wrap without a year change is enough: a January
		// selection yields December.
		temp.roll(Calendar.MONTH, false);
		final Locale currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return temp.getDisplayName(Calendar.MONTH, Calendar.LONG, currentLocale);
	}

	public String getNextMonth() {
		final Calendar temp = Calendar.getInstance();
		// first day of month, so setting a shorter month does not overflow into the next one
		temp.set(Calendar.DAY_OF_MONTH, 1);
		temp.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
		// Likewise, a December selection rolls to January.
		temp.roll(Calendar.MONTH, true);
		final Locale currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return temp.getDisplayName(Calendar.MONTH, Calendar.LONG, currentLocale);
	}

	public int getSelectedDayOfMonth() {
		return selectedDayOfMonth;
	}

	public void setSelectedDayOfMonth(final int selectedDayOfMonth) {
		this.selectedDayOfMonth = selectedDayOfMonth;
	}

	public WeekHolder getWeekHolder() {
		return weekHolder;
	}

	public void setWeekHolder(final WeekHolder weekHolder) {
		this.weekHolder = weekHolder;
	}

}
