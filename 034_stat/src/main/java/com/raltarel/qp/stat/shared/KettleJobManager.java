/*
 * Controls the JMS listener container that runs kettle jobs. It can stop it, start it, or pause it
 * for a number of seconds with an automatic restart. A pause stops the container and schedules a
 * one-shot StartMessageListenerAfterPause task. Any start, manual or scheduled, cancels the
 * pending wake-up. Whether jobs are still running is read from KettleJobMessageListener.
 */
package com.raltarel.qp.stat.shared;

import com.raltarel.qp.stat.kettle.KettleJobMessageListener;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class KettleJobManager {
	private static final Logger logger = LoggerFactory.getLogger(KettleJobManager.class);

	/**
	 * Pending wake-up task. A non-null, unfinished future means a pause is in progress, which
	 * makes further pause calls no-ops.
	 */
	private ScheduledFuture scheduledFuture = null;
	private KettleJobMessageListener kettleJobMessageListener;
	private DefaultMessageListenerContainer kettleJobMessageListenerContainer;

	/**
	 * The container is picked by the "kettleJobJmsContainer" qualifier.
	 */
	@Autowired
	public KettleJobManager(KettleJobMessageListener kettleJobMessageListener,
	                        @Qualifier("kettleJobJmsContainer") DefaultMessageListenerContainer kettleJobMessageListenerContainer) {
		this.kettleJobMessageListener = kettleJobMessageListener;
		this.kettleJobMessageListenerContainer = kettleJobMessageListenerContainer;

	}

	public boolean isStatJobRunning() {

		boolean isJobsRunning = kettleJobMessageListener.isJobsRunning();
		logger.info("Kettle jobs are running = " + isJobsRunning);
		return isJobsRunning;
	}

	public void stopMessageListener() {
		logger.info("Stopping message listener for kettle jobs");
		// Only signals the container; jobs already executing run to completion.
		kettleJobMessageListenerContainer.stop();
		logger.info("All message listeners are signaled to stop. "
		            + "Executing jobs will run to end and then stop");
	}

	public void startMessageListener() {
		// cancel(false) drops a pending wake-up without interrupting a running one, so a manual
		// start ends the pause.
		if (scheduledFuture != null) {
			scheduledFuture.cancel(false);
			scheduledFuture = null;
		}

		logger.info("Starting message listener for kettle jobs");
		kettleJobMessageListenerContainer.start();
	}

	@Async
	public void pauseMessageListener(int seconds) {
		if (scheduledFuture != null && !scheduledFuture.isDone()) {
			logger.info("Message listener is already paused. Ignoring this call");
		} else {
			logger.info(String.format("Pause message listener for %d seconds", seconds));
			stopMessageListener();
			scheduleWakeUpCall(seconds);
		}
	}

	private void scheduleWakeUpCall(int seconds) {
		// Each pause gets its own single-thread executor. Calling shutdown right after scheduling
		// still lets the delayed task run by default, and the thread then ends.
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		TaskScheduler scheduler = new ConcurrentTaskScheduler(scheduledExecutorService);
		// 300 seconds gives 300000 ms. The product is computed as an int, so it holds only up to
		// 2147483 seconds.
		Date whenToRun = new Date(System.currentTimeMillis() + seconds * 1000);
		scheduledFuture = scheduler.schedule(new StartMessageListenerAfterPause(this), whenToRun);
		scheduledExecutorService.shutdown();
	}


	/**
	 * Calling startMessageListener from inside this task also clears scheduledFuture, so later
	 * pauses are accepted again. cancel(false) on the running task does not interrupt it.
	 */
	class StartMessageListenerAfterPause implements Runnable {
		private final Logger logger = LoggerFactory.getLogger(StartMessageListenerAfterPause.class);
		private KettleJobManager kettleJobManager;

		StartMessageListenerAfterPause(KettleJobManager kettleJobManager) {
			this.kettleJobManager = kettleJobManager;
		}

		@Override
		public void run() {
			logger.info("Starting up kettle message listener from pause");
			kettleJobManager.startMessageListener();
		}
	}
}
