/*
 * Rule condition that is true when the current time in the configured zone lies within a daily
 * window given by "from" and "to". evaluate turns both strings into times on today's date, and
 * evaluateTimes then compares them, treating a "from" that is not before "to" as a window that
 * wraps past midnight. Any parse or lookup failure yields false.
 */
package com.raltarel.qp.jiql.core.cfm.ruleConditions;

import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.cfm.RuleConditionEvaluator;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.util.ExceptionUtil;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBetweenEvaluator implements RuleConditionEvaluator {

	private final Logger log = LoggerFactory.getLogger(TimeBetweenEvaluator.class);
	private Map<String, Serializable> parameterMap;
	private String timeZone;
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	@Override
	public void setParameters(Map<String, Serializable> parameterMap) {
		this.parameterMap = parameterMap;
	}

	@Override
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public void setSession(CfmSession session) {
	}

	@Override
	public boolean evaluate() {
		try {
			String fromTimeStr = (String) parameterMap.get("from");
			String toTimeStr = (String) parameterMap.get("to");
			DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
			DateTime fromTime = getTime(fromTimeStr, currentTime);
			DateTime toTime = getTime(toTimeStr, currentTime);
			return evaluateTimes(currentTime, fromTime, toTime);
		} catch (Exception e) {
			log.error("Failed to evaluate time between condition. The following error occured :" + e.getMessage());
			((Exception) ExceptionUtil.getQStackTrace(e)).printStackTrace();
			return false;
		}
	}

	/**
	 * Both ends are inclusive. Equal from and to take the wrap branch, where the test can never
	 * fail, so the result is always true.
	 */
	protected boolean evaluateTimes(DateTime currentTime, DateTime fromTime, DateTime toTime) {
		if (fromTime.isBefore(toTime)) {
			if (currentTime.isBefore(fromTime))
				return false;
			if (currentTime.isAfter(toTime))
				return false;
			return true;
		} else {
			// Interval wraps past midnight: outside only when between "to" and "from"
			if (currentTime.isAfter(toTime) && currentTime.isBefore(fromTime))
				return false;
			return true;
		}
	}

	/**
	 * Reads the hour from characters 0-1 and the minutes from 3-4; the character between them is
	 * not checked. Seconds and milliseconds stay those of now, so with a window of 08:00 to 17:00
	 * the moment 17:00:30 equals toTime and still counts as inside.
	 */
	private DateTime getTime(String timeStr, DateTime currentTime) {
		int hour = Integer.parseInt(timeStr.substring(0, 2));
		int min = Integer.parseInt(timeStr.substring(3, 5));
		MutableDateTime copyofCurrentTime = (MutableDateTime) currentTime.toMutableDateTime().clone();
		copyofCurrentTime.setHourOfDay(hour);
		copyofCurrentTime.setMinuteOfHour(min);
		return copyofCurrentTime.toDateTime();
	}

}
