/*
 * Contract for a Runnable appointment job that a Trigger can schedule and that can be cancelled.
 */
package com.raltarel.qp.jiql.core.appointment;

import org.springframework.scheduling.Trigger;

public interface AppointmentScheduleTask extends Runnable {

    public void schedule(Trigger trigger);

    public void cancel();

    public void run();
}
