/*
 * Builds a capacity of 09:00-11:00 with one Monday, one 30-minute block and a Stockholm branch,
 * and books one appointment on that Monday. It expects the free slots to leave out both the block
 * and the booking. It also expects the plannable-slot count for the day to leave out only the
 * block.
 */
package com.raltarel.qp.calendar.util;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.CapacityBlock;
import com.raltarel.qp.calendar.model.CapacityDay;
import com.raltarel.qp.calendar.model.ResourceGroup;

import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.junit.Test;

public class CapacityHelperTest {

	/**
	 * Monday 2020-03-02, 09:00-11:00 in Stockholm, 30 minute slots. A block takes 10:00-10:30 and a
	 * booked appointment 09:30-10:00 local (08:30-09:00 UTC), leaving 09:00 and 10:30.
	 */
	@Test
	public void freeSlotsSkipBlocksAndBookedAppointments() {
		CapacityBlock block = new CapacityBlock();
		block.setStart("10:00");
		block.setEnd("10:30");
		CapacityDay monday = new CapacityDay();
		monday.setWeekdayId(0);
		monday.setAsAvailableWorkingDay();
		monday.setCapacityBlocks(Arrays.asList(block));
		Capacity capacity = new Capacity();
		capacity.setStart("09:00");
		capacity.setEnd("11:00");
		capacity.setCapacityDays(Arrays.asList(monday));

		Branch branch = new Branch();
		branch.setTimeZone("Europe/Stockholm");
		ResourceGroup group = new ResourceGroup();
		group.setBranch(branch);
		AppointmentProfile profile = new AppointmentProfile();
		profile.setResourceGroup(group);
		profile.setCapacity(capacity);
		profile.setInterval(30);

		Appointment booked = new Appointment();
		booked.setBranch(branch);
		// The times are in UTC; Stockholm is UTC+1 in early March, so this booking covers
		// 09:30-10:00 local.
		booked.setStart("2020-03-02T08:30:00.000+0000");
		booked.setEnd("2020-03-02T09:00:00.000+0000");

		DateTime day = new DateTime(2020, 3, 2, 0, 0, DateTimeZone.forID("Europe/Stockholm"));
		CapacityHelper helper = new CapacityHelper();
		// 09:00-11:00 in 30-minute steps gives 09:00, 09:30, 10:00 and 10:30. The block removes
		// 10:00 and the booking removes 09:30, leaving 09:00 and 10:30.
		assertEquals(new HashSet<String>(Arrays.asList("09:00", "10:30")),
				helper.getFreeSlots(day, AppointmentConverter.toCalcAppointmentList(Arrays.asList(booked)), profile, Minutes.minutes(30)));
		// No appointments are passed to the count, so of the four 30-minute slots only the blocked
		// one is expected to drop out: 4 - 1 = 3.
		assertEquals(3, helper.countNumberOfPlannableSlotsOfDay(capacity, 30, Minutes.minutes(30), 0));
	}
}
