/*
 * Base for tasks that run themselves on the shared queueTaskScheduler. Each schedule call records
 * one more future, and cancel cancels every future recorded so far.
 */
package com.raltarel.qp.jiql.core.stat.event.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;

public abstract class QueueScheduleTask implements Runnable {

    /**
     * Futures stay in the list after cancel. Later cancel calls cancel them again, which has no
     * further effect.
     */
    private List<ScheduledFuture> scheduleFutures = new ArrayList<ScheduledFuture>();

    @Autowired
    private TaskScheduler queueTaskScheduler;

    public synchronized void schedule(Trigger trigger) {
        scheduleFutures.add(queueTaskScheduler.schedule(this, trigger));
    }

    public synchronized void cancel() {
        if (!scheduleFutures.isEmpty()) {
            for (ScheduledFuture scheduledFuture : scheduleFutures) {
                // The true argument also interrupts a run that is already in progress.
                scheduledFuture.cancel(true);
            }
        }
    }

    @Override
    public abstract void run();
}
