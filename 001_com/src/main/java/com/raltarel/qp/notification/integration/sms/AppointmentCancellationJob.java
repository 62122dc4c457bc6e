package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.util.Date;
import java.util.Properties;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz creates a fresh job instance for each firing, so lastMinuteSent starts at 0 every time.
 * Only the persisted JobDataMap entry "LAST_RAN" carries the previous run across firings.
 */
@PersistJobDataAfterExecution
// In the instance that the job execution exceeds
// the scheduled repeat time interval then scheduler will
// not start the next job execution and wait for it to complete.
@DisallowConcurrentExecution
public class AppointmentCancellationJob extends QuartzJobBean {
	private int checkInterval = 0;
	private long lastMinuteSent;
	private long currentFireTime;
	private Properties quartzProperties;
	
	private final Logger	log							= LoggerFactory.getLogger(this.getClass());
	

		@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
			// Settings are refreshed on every firing before APP_CANCEL_enabled is read, so
			// toggling it takes effect on the next firing.
			boolean isClusterEnabled = Boolean.valueOf(quartzProperties.getProperty("org.quartz.jobStore.isClustered"));
			Settings.refreshGlobalProp(isClusterEnabled);
			

		if (Settings.getBoolean("APP_CANCEL_enabled")) {
			// Whole minutes since the epoch, for example 7,200,000 ms gives 120.
			currentFireTime = context.getFireTime().getTime() / 60 / 1000; // current fire time in minutes
			Object lastRan = context.getJobDetail().getJobDataMap().get("LAST_RAN");
			if (lastRan != null) {
				lastMinuteSent = (Long) lastRan;
			}

			checkInterval = Settings.getInt("APP_CANCEL_refresh");

			if(log.isDebugEnabled()) {
				String msg = "Check to send next appointment cancellation at: "
          			+ C.getFormattedDate((currentFireTime+checkInterval) * 60 * 1000, "yyyy-MM-dd HH:mm:ss z") +
          			" (time now " + C.getFormattedDate(new Date().getTime(), "HH:mm:ss z")+")";
				log.debug(msg);
			}
			
			String appCancellationVariableName = P.getP("APP_CANCELLATION_VARIABLE");
			// Sending cancelled appointments by last run status
			if (readyToSendAgain()) {
				log.debug("Looking for cancelled appointment cancellations");
				// Stored before processing starts, so a failing run still waits a full interval
				// before the next attempt.
				context.getJobDetail().getJobDataMap().put("LAST_RAN", currentFireTime); // minutes since 1970 from which we query
				AppointmentCancellationWorker appointmentCancellationWorker = new AppointmentCancellationWorker(appCancellationVariableName);
				appointmentCancellationWorker.process();
			}
		} else {
			log.debug("Appoint cancellation notifications are disabled");
		}
	}

	/**
	 * See if time to send appointment cancellations
	 * 
	 * @return true if the refresh interval has passed since the last run
	 */
	private boolean readyToSendAgain() {

		// An interval of 0 or less never sends. With last run 100 and interval 5, fire minute 105
		// sends and 104 waits.
		if (checkInterval > 0 
				&& ((currentFireTime - lastMinuteSent) >= checkInterval)) {
			return true;
		}
		log.debug("Within Refresh interval : "+checkInterval);
		return false;
	}
	
	public Properties getQuartzProperties() {
		return quartzProperties;
	}

	public void setQuartzProperties(
			Properties quartzProperties) {
		this.quartzProperties = quartzProperties;
	}
}
