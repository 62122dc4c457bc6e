/*
 * Pairs a caller-given time stamp text with a process-wide sequence number.
 */
package com.raltarel.qp.jiql.core.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Time stamp of one operation. Each instance takes the next sort order, so events of later
 * operations sort after earlier ones within the same time stamp, while the events of one
 * operation share theirs.
 */
public class EventTime {

	/**
	 * Shared by every instance in the JVM. incrementAndGet is atomic, so concurrent constructors
	 * never get the same number, and the first instance gets 1.
	 */
	private static final AtomicInteger SORT_ORDER = new AtomicInteger();

	private final String eventTime;
	private final Integer sortOrder;

	public EventTime(String eventTime) {
		this.eventTime = eventTime;
		this.sortOrder = SORT_ORDER.incrementAndGet();
	}

	public String getEventTime() {
		return eventTime;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}
}
