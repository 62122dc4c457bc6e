/*
 * Derives calendar data for the scheduling views from the shared DateModelBean: the month
 * timeline, a midnight Calendar for the selected day, and the week holder from DateService. A
 * value cached in the model is used when present; otherwise it is built on each call.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.api.scheduling.DateService;
import com.raltarel.qp.core.api.scheduling.WeekHolder;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleTransformer;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleTransformerImpl;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.ejb.EJB;

public class DateControllerBean {

	private DateModelBean dateModelBean;
	private final ScheduleTransformer scheduleTransformer = new ScheduleTransformerImpl();
	private DateService dateService;

	/**
	 * The timeline is built from the selected date and the week holder only when the model holds
	 * none, for example after a month move has set it to null.
	 */
	public List<TimelineDay> getTimeline() {
		List<TimelineDay> timeline = dateModelBean.getCurrentTimeline();
		if (timeline == null) {
			final Calendar selectedDate = dateModelBean.getSelectedDate();
			final WeekHolder weekHolder = getWeekHolder();
			timeline = scheduleTransformer.createTimeline(selectedDate, weekHolder);
		}
		return timeline;
	}

	public Calendar createDateForSelectedDay() {
		final Calendar newDate = Calendar.getInstance();

		final int selectedYear = dateModelBean.getSelectedDate().get(Calendar.YEAR);
		final int selectedMonth = dateModelBean.getSelectedDate().get(Calendar.MONTH);
		final int selectedDay = dateModelBean.getSelectedDayOfMonth();

		// Year and month come from the selected date and the day from selectedDayOfMonth. With the
		// default lenient Calendar, a day of 0 or a day past the month's end rolls into a
		// neighbouring month. set(...) leaves milliseconds untouched, hence the separate reset.
		newDate.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
		newDate.set(Calendar.MILLISECOND, 0);
		return (Calendar) newDate.clone();
	}

	public WeekHolder getWeekHolder() {
		WeekHolder weekHolder = dateModelBean.getWeekHolder();
		if (weekHolder == null) {
			try {
				weekHolder = dateService.createWeekHolder();
			} catch (QException e) {
				// When DateService fails, the caller gets an empty WeekHolder instead of the
				// exception.
				weekHolder = new WeekHolder(new HashSet<>());
			}
		}
		return weekHolder;
	}

	/**
	 * Only year, month and day of month are compared, each read in its own Calendar's time zone,
	 * so different times on the same day count as equal.
	 */
	public boolean equalOnTheDay(final Calendar date1, final Calendar date2) {
		boolean equal = true;
		if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
			equal = false;
		} else if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
			equal = false;
		} else if (date1.get(Calendar.DAY_OF_MONTH) != date2.get(Calendar.DAY_OF_MONTH)) {
			equal = false;
		}
		return equal;
	}

	public void setDateModelBean(final DateModelBean dateModelBean) {
		this.dateModelBean = dateModelBean;
	}

	@EJB
	public void setDateService(final DateService dateService) {
		this.dateService = dateService;
	}

}
