/*
 * Contract for a runnable appointment sync job: the appointment is set through setAppointment, and
 * run then uses it.
 */
package com.raltarel.qp.calendar.sync.task;

import com.raltarel.qp.calendar.model.Appointment;

public interface SyncTask extends Runnable {

	void setAppointment(Appointment appointment);

}
