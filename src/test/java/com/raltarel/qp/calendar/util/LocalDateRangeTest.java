package com.raltarel.qp.calendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;

public class LocalDateRangeTest {

	@Test
	public void includesBothEndsAcrossMonthEnd() {
		List<LocalDate> days = new ArrayList<LocalDate>();
		for (LocalDate d : new LocalDateRange(new LocalDate(2020, 2, 28), new LocalDate(2020, 3, 1))) {
			days.add(d);
		}
		assertEquals(3, days.size());
		assertEquals(new LocalDate(2020, 2, 29), days.get(1));
		assertEquals(new LocalDate(2020, 3, 1), days.get(2));
	}

	@Test
	public void endBeforeStartGivesNoDays() {
		assertFalse(new LocalDateRange(new LocalDate(2020, 3, 2), new LocalDate(2020, 3, 1)).iterator().hasNext());
	}
}
