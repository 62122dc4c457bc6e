/*
 * Schedules each branch's daily reset at the time held in its "reset.time" parameter. The time is
 * converted from the branch's time zone to the server's default zone and turned into a cron
 * trigger on the injected TaskScheduler. One ScheduledFuture per branch is kept in a map. schedule
 * always cancels the branch's previous future first, so calling it again replaces the reset rather
 * than adding a second one. BranchResetTask calls back into schedule when its trigger's next time
 * already lies in the past.
 */
package com.raltarel.qp.jiql.core.cm.reset;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.domain.BranchDao;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class BranchResetManagerBean implements BranchResetManager {

	private static final Logger log = LoggerFactory.getLogger(BranchResetManager.class);

	private BranchDao branchDao;
	private ConfigurationManager configurationManager;
	@Autowired
	private CfmSendEventManager sendEventManager;
	private TaskScheduler branchResetTaskScheduler;
	@Autowired
	private BlockedBranches blockedBranches;

	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	/**
	 * Holds at most one future per branch; entries are replaced in schedule and removed in cancel.
	 */
	private Map<Integer, ScheduledFuture> scheduleMap = new HashMap<Integer, ScheduledFuture>();
	
	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}
	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}
	public void setBranchResetTaskScheduler(TaskScheduler branchResetTaskScheduler) {
		this.branchResetTaskScheduler = branchResetTaskScheduler;
	}

	@Override
	public void schedule(Integer branchId) throws QException {

		// replaceAll takes a regex in which '.' matches any character, but here it simply yields
		// "reset.time".
		String key = "label.reset.time".replaceAll("label.", "");
		BranchJpa branch = (BranchJpa) branchDao.findById(branchId);
		String hourMinutesFromSetting = (String) branch.getParameterMap().get(key);
		
		// Cancelling before the setting is checked means that clearing a branch's reset time also
		// stops any reset already scheduled for it.
		cancel(branchId);
		
		if (hourMinutesFromSetting != null && !hourMinutesFromSetting.equals("")) {
			// Convert the branch's local reset time to server time
			String hourMinutesForBranch = getTimeForBranch(branch, hourMinutesFromSetting);
			String cronString = createCronString(hourMinutesForBranch);
			Trigger trigger = new CronTrigger(cronString);
			
			BranchResetTask branchResetTask = new BranchResetTask(branchId, branch.getName(), trigger, this);
			branchResetTask.setConfigurationManager(configurationManager);
			branchResetTask.setSendEventManager(sendEventManager);
			branchResetTask.setBlockedBranches(blockedBranches);
			// The returned future is stored so that a later schedule or cancel for this branch can
			// stop it.
			ScheduledFuture scheduleFuture = branchResetTaskScheduler.schedule(branchResetTask, trigger);
			scheduleMap.put(branchId, scheduleFuture);
			
			// A fresh SimpleTriggerContext has no previous run, so the logged time is the next
			// match counted from now.
			log.info("Branch reset for branch '{}' will next run @ {}", branch.getName(), trigger.nextExecutionTime(new SimpleTriggerContext()));
		} else {
			log.info("Branch '{}' will NOT be reset", branch.getName());
		}
	}

	/**
	 * Needs an "HH:mm" string with at least one ':'; otherwise values[1] throws
	 * ArrayIndexOutOfBoundsException. For example, "03:30" gives "0 30 03 * * *", which fires
	 * daily at 03:30:00 server time.
	 */
	public String createCronString(String hourAndMinutes) {
		String[] values = hourAndMinutes.split(":");
		String hour = values[0].trim();
		String minutes = values[1].trim();
		// Create the cron-string that contains time (HH:mm) that runs every day.
		//    Sec Min Hours Day Mon WeekDay 
		return "0 " + minutes + " " + hour + " * * *";
	}

	
	/**
	 * Takes the current date-time in the branch's zone, sets the hour and minute, moves the same
	 * instant into the server's default zone, and keeps the characters at index 11 to 15 of the
	 * formatted result. This relies on formatAsString placing HH:mm there. For example, a branch
	 * at UTC+2 with "03:00" on a UTC server gives "01:00". The offset is taken for today, so after
	 * a daylight-saving change it holds until schedule runs again.
	 */
	protected String getTimeForBranch(BranchJpa branch, String hourAndMinutes) {
		DateTime branchTime = timeUtilV2.getCurrentTimeAsDateTime(branch.getTimeZone().getID());

		String[] hhMM = hourAndMinutes.split(":");
		int hour = Integer.parseInt(hhMM[0]);
		int minute = Integer.parseInt(hhMM[1]);
		
		branchTime = branchTime.withHourOfDay(hour).withMinuteOfHour(minute);
		DateTime serverTime = branchTime.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
		
		String branchResetTimeStr = timeUtilV2.formatAsString(serverTime);

		return branchResetTimeStr.substring(11,16);
	}
	/**
	 * cancel(true) may interrupt a running reset. The finally block removes the map entry even if
	 * cancel throws. A branch with no entry is left as it is.
	 */
	public void cancel(Integer branchId) {
		ScheduledFuture scheduleFuture = scheduleMap.get(branchId);
		if (scheduleFuture != null) {
			try {
				scheduleFuture.cancel(true);
			} finally {
				scheduleMap.remove(branchId);
			}
		}
	}
}
