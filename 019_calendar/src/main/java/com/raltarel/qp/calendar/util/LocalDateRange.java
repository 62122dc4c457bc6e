/*
 * Lets a for-each loop walk day by day over a closed range of Joda LocalDate values.
 */
package com.raltarel.qp.calendar.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.joda.time.LocalDate;

/**
 * The days from start to end, both included, e.g. 2020-01-30 to 2020-02-01 gives three days. An
 * end before start gives no days.
 */
public class LocalDateRange implements Iterable<LocalDate> {

	private final LocalDate start;
	private final LocalDate end;

	public LocalDateRange(LocalDate start, LocalDate end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public Iterator<LocalDate> iterator() {
		// Each call gives a fresh iterator starting at start, so one range can be walked many
		// times; LocalDate is immutable, so plusDays hands back a new day and the range fields
		// never change.
		return new Iterator<LocalDate>() {
			private LocalDate next = start;

			@Override
			public boolean hasNext() {
				// For start equal to end this is true once, giving a single day.
				return !next.isAfter(end);
			}

			@Override
			public LocalDate next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				LocalDate current = next;
				next = next.plusDays(1);
				return current;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
