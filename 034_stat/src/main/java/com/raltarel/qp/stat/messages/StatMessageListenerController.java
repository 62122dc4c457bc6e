/*
 * Pauses a Spring JMS listener container for a configured number of seconds and then restarts it,
 * and runs a periodic queue-size statistics task, all on one scheduled pool built from three
 * integer settings. init must run before pauseMessageListener, since it creates the executor and
 * pause delay used there. pauseMessageListener and startJmsListener both lock the container
 * object, so a pause and its restart never interleave, and the running check in each turns a
 * repeated pause or start into a logged no-op.
 */
package com.raltarel.qp.stat.messages;

import com.raltarel.qp.api.util.ThreadPoolUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class StatMessageListenerController {
	private static final Logger log = LoggerFactory.getLogger(StatMessageListenerController.class);

	private ScheduledThreadPoolExecutor executor;
	private Integer pauseDelaySeconds;

	private QueueSizeStatistics queueSizeStatistics = new QueueSizeStatistics();

	@Value("${stat.messageListenerController.pauseDelay:300}")
	private String pauseDelaySecondsSetting;
	private static final Integer DEFAULT_DELAY_SECONDS = Integer.valueOf(300);

	@Value("${stat.messageListenerController.threadPoolSize:20}")
	private String threadPoolSizeSetting;
	private static final Integer DEFAULT_THREAD_POOL_SIZE = Integer.valueOf(20);

	@Value("${stat.messageListenerController.deadLetterQueueCheckInterval:60}")
	private String deadLetterIntervalSetting;
	private static final Integer DEFAULT_DQL_CHECK_INTERVAL = Integer.valueOf(60);

	@PostConstruct
	public void init() {
		// Settings are injected as strings and parsed here; an unparseable threadPoolSize such as
		// "abc" logs a warning and falls back to 20 threads.
		int threadPoolSize = getParameter(this.threadPoolSizeSetting, "stat.messageListenerController.threadPoolSize",
				DEFAULT_THREAD_POOL_SIZE).intValue();
		this.pauseDelaySeconds = getParameter(this.pauseDelaySecondsSetting,
				"stat.messageListenerController.pauseDelay", DEFAULT_DELAY_SECONDS);
		this.executor = new ScheduledThreadPoolExecutor(threadPoolSize,
				ThreadPoolUtil.getNamedThreadFactory("qm-stat-smlc"));
		int deadLetterQueueCheckInterval = getParameter(this.deadLetterIntervalSetting,
				"stat.messageListenerController.deadLetterQueueCheckInterval", DEFAULT_DQL_CHECK_INTERVAL).intValue();
		// The statistics task first runs 5 minutes after startup, then every interval minutes (60
		// by default); a zero or negative interval makes scheduleAtFixedRate throw
		// IllegalArgumentException and initialization fails.
		this.executor.scheduleAtFixedRate(this.queueSizeStatistics, 5L, deadLetterQueueCheckInterval,
				TimeUnit.MINUTES);
	}

	@PreDestroy
	public void destroy() {
		log.info("Shutting down StatMessageListenerController");
		// shutdownNow interrupts running tasks and discards queued ones, so a container whose
		// restart is still waiting is not started again by this class.
		if ((this.executor != null) && (!this.executor.isShutdown()) && (!this.executor.isTerminating())
				&& (!this.executor.isTerminated())) {
			this.executor.shutdownNow();
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or space-padded
	 * text such as " 30", so each of these returns defaultValue.
	 */
	private Integer getParameter(String parameter, String parameterName, Integer defaultValue) {
		Integer value = defaultValue;
		try {
			value = Integer.valueOf(Integer.parseInt(parameter));
		} catch (NumberFormatException nfe) {
			log.warn("Unable to parse setting for {}, it is not a valid integer ({}), using default: {}", new Object[] {
					parameterName, parameter, defaultValue });
		}

		return value;
	}

	public void pauseMessageListener(final DefaultMessageListenerContainer messageListenerContainer) {
		synchronized (messageListenerContainer) {
			if (!messageListenerContainer.isRunning()) {
				log.debug("Cannot stop message container with destination '{}'. Currently not running.",
						getDestinationName(messageListenerContainer));
				return;
			}
			log.info("Pausing message container with destination '{}' for {} seconds.",
					getDestinationName(messageListenerContainer), this.pauseDelaySeconds);

			stopJmsListener(messageListenerContainer);

			// The restart is queued while the lock is held; with the default 300 seconds the
			// container starts again five minutes later, or startJmsListener only logs if it is
			// already running by then.
			this.executor.schedule(new Runnable() {
				public void run() {
					StatMessageListenerController.this.startJmsListener(messageListenerContainer);
				}
			}, this.pauseDelaySeconds.intValue(), TimeUnit.SECONDS);
		}
	}

	protected void logQueueSize(DefaultMessageListenerContainer messageListenerContainer) {
		try {
			Destination destination = messageListenerContainer.getDestination();

			// Only queues have a size to report; other destinations are logged and skipped, and a
			// JMSException is only logged, so neither stops the restart that calls this.
			if (!(destination instanceof Queue)) {
				log.error("Destination is not a queue");
				return;
			}

			Queue queue = (Queue) destination;
			long queueSize = this.queueSizeStatistics.getQueueSize(queue);

			log.debug("Messages currently in queue {} : {} ", queue.getQueueName(), Long.valueOf(queueSize));
		} catch (JMSException e) {
			log.error(e.getMessage());
		}
	}

	protected void stopJmsListener(DefaultMessageListenerContainer messageListenerContainer) {
		log.debug("Stopping message container with destination '{}'", getDestinationName(messageListenerContainer));
		// With this false, messages arriving while the container stops are not handed to the
		// listener, so consumption halts at the pause.
		messageListenerContainer.setAcceptMessagesWhileStopping(false);
		messageListenerContainer.stop();
	}

	protected void startJmsListener(DefaultMessageListenerContainer messageListenerContainer) {
		synchronized (messageListenerContainer) {
			if (messageListenerContainer.isRunning()) {
				log.debug("Cannot start message container with destination '{}'. Container is already running.",
						getDestinationName(messageListenerContainer));
				return;
			}
			log.info("Starting message container with destination '{}'",
					getDestinationName(messageListenerContainer));

			// Logged before start, so the size shows the backlog built up during the pause.
			logQueueSize(messageListenerContainer);

			messageListenerContainer.start();
		}
	}

	/**
	 * Used only for log text: prefers the configured destination name, else the name of a Queue
	 * destination, and returns null when neither is available.
	 */
	private String getDestinationName(DefaultMessageListenerContainer messageListenerContainer) {
		String destinationName = messageListenerContainer.getDestinationName();

		if (destinationName == null) {
			Destination destination = messageListenerContainer.getDestination();

			if ((destination != null) && ((destination instanceof Queue))) {
				try {
					destinationName = ((Queue) destination).getQueueName();
				} catch (JMSException e) {
					if (log.isTraceEnabled())
						log.trace("Unable to figure out destination name. Exception: ", e);
				}
			} else {
				log.debug("Could not find destination name for messageListenerContainer");
			}
		}

		return destinationName;
	}
}
