/*
 * Parses a "yyyy-MM-dd HH:mm:ss" style timestamp once into its date key, minute-level time key and
 * seconds, and keeps the original string beside them.
 */
package com.raltarel.qp.stat.util;

public class EventTime {

	private Integer dateKey;
	private Integer timeKey;
	private Integer seconds;
	private String timestamp;

	public EventTime(final String timestamp) {
		this.timestamp = timestamp;
		this.dateKey = DimUtils.getDimDateIdFromTimestamp(timestamp);
		this.timeKey = DimUtils.getDimTimeIdFromString(timestamp);
		this.seconds = DimUtils.getSecondsFromString(timestamp);
	}

	public Integer getDateKey() {
		return dateKey;
	}

	public Integer getTimeKey() {
		return timeKey;
	}

	public Integer getSeconds() {
		return seconds;
	}

	public String getTimestamp() {
		return timestamp;
	}

}
