/*
 * Replaces the end-of-day task's schedule with a cron trigger built from the given expression.
 * Earlier runs are cancelled first, so repeated init calls do not stack schedules.
 */
package com.raltarel.qp.jiql.core.stat.event.schedule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronTrigger;

public class EndOfDayEventManagerBean {

    @Autowired
    private EndOfDayScheduleTaskBean endOfDayTask;

    public void init(String endOfDaySchedule) {
        endOfDayTask.cancel();
        endOfDayTask.schedule(new CronTrigger(endOfDaySchedule));
    }
}
