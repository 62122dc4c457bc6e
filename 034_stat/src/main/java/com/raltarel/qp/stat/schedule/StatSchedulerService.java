/*
 * Schedules FactEventTimeEmptyDataRowCreator on the injected ThreadPoolTaskScheduler using a cron
 * expression taken from configuration. The expression is parsed once at init; an invalid value is
 * logged and the default schedule is used instead. setStatScheduler must be called before init
 * runs.
 */
package com.raltarel.qp.stat.schedule;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * Holds the schedule configurations and starts the scheduled task.
 */
public class StatSchedulerService {

	private static final Logger log = LoggerFactory.getLogger(StatSchedulerService.class);
	private ThreadPoolTaskScheduler statScheduler;

	@Autowired
	private FactEventTimeEmptyDataRowCreator factEventTimeEmptyDataRowCreator;

	/**
	 * Spring cron has six fields (second, minute, hour, day of month, month, weekday); the default
	 * fires every day at 22:00:00.
	 */
	@Value("${stat.schedule.fact_event_time:0 0 22 * * *}")
	private String statCronSchedule;

	private static String DEFAULT_FACT_EVENT_TIME_SCHEDULE = "0 0 22 * * *";
	private static String FACT_EVENT_TIME_SCHEDULE_KEY = "stat.schedule.fact_event_time";

	@PostConstruct
	public void init() {
		Trigger factAgentTimeTrigger = getCronTrigger(statCronSchedule, DEFAULT_FACT_EVENT_TIME_SCHEDULE,
				FACT_EVENT_TIME_SCHEDULE_KEY);
		// statScheduler must already be set; if it is null, this line throws and the task is never
		// scheduled.
		statScheduler.schedule(factEventTimeEmptyDataRowCreator, factAgentTimeTrigger);
	}

	private Trigger getCronTrigger(String value, String defaultValue, String key) {
		// The default trigger is built first, so it survives when the configured value fails to
		// parse; for example, 0 0 25 * * * is rejected because of hour 25, and the default is
		// returned.
		CronTrigger trigger = new CronTrigger(defaultValue);
		try {
			trigger = new CronTrigger(value);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.error("Unable to parse cron expression {} for {}", new Object[]{value, key}, e);
			} else {
				log.error("Unable to parse cron expression {} for {}, exception: {}", value, key, e.getMessage());
			}
			log.info("Will use default value: " + DEFAULT_FACT_EVENT_TIME_SCHEDULE);
		}
		return trigger;
	}

	public void setStatScheduler(ThreadPoolTaskScheduler statScheduler) {
		this.statScheduler = statScheduler;
	}
}
