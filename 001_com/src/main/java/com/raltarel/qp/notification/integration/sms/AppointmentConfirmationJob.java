/*
 * Runs on each Quartz firing to decide whether it is time to look for new appointment
 * confirmations, and hands that work to AppointmentConfirmationWorker. It refreshes settings first
 * and stops early when AC_enabled is false. Otherwise it truncates the fire time to whole minutes
 * and compares it with LAST_RAN from the job data map. @PersistJobDataAfterExecution carries that
 * value to the next firing, and @DisallowConcurrentExecution stops firings from overlapping.
 * quartzProperties must be injected before the job runs, because it is read for the clustered
 * flag.
 */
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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AppointmentConfirmationJob extends QuartzJobBean
{
    private int checkInterval = 0;
    /**
     * Stays 0 when LAST_RAN is absent, so on a first run the elapsed minutes since the epoch
     * always meet any positive interval.
     */
    private long lastMinuteSent;
    private long currentFireTime;
    private Properties quartzProperties;

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
	protected void executeInternal(JobExecutionContext jobContext) throws JobExecutionException {
	    boolean isClustered = Boolean.valueOf(quartzProperties.getProperty("org.quartz.jobStore.isClustered"));
    	// Updating SMS global properties 
    	Settings.refreshGlobalProp(isClustered);
    	
    	// If confirmations is disabled cannot send SMS
    	if(!Settings.getBoolean("AC_enabled")) {
    		log.debug("Appoint Confirmations are disabled");
    		return;
    	}
    	
        // Milliseconds divided by 60000 give whole minutes since the epoch, so a firing at
        // 10:07:45 counts the same as one at 10:07:00.
        currentFireTime = (jobContext.getFireTime().getTime()) / 60000;
        Object lastRan = jobContext.getJobDetail().getJobDataMap().get("LAST_RAN");
        if (lastRan != null) {
            lastMinuteSent = (((Long) lastRan).longValue());
        }
        
        // Read as minutes on every firing, so a change to AC_refresh applies at the next run; a
        // value of 0 or less makes readyToSendAgain always false.
        checkInterval = Settings.getInt("AC_refresh");
        if (log.isDebugEnabled()) {
			String msg = "Check to send next appointment confirmation at: "
					+ C.getFormattedDate((currentFireTime + checkInterval) * 60L * 1000L, "yyyy-MM-dd HH:mm:ss z")
					+ " (time now " + C.getFormattedDate((new Date()).getTime(), "HH:mm:ss z") + ")";
			  log.debug(msg);
        }

        String appConfirmVariableName = P.getP("APP_CONFIRM_VARIABLE");

        if (readyToSendAgain()) {
	    	
           log.debug("Looking for new appointment confirmations");
           // LAST_RAN is written before the worker runs, so a failing worker still waits a full
           // interval before the next attempt.
           jobContext.getJobDetail().getJobDataMap().put("LAST_RAN", (Long) currentFireTime);

	       AppointmentConfirmationWorker appointmentConfirmationWorker = new AppointmentConfirmationWorker(appConfirmVariableName);
	       appointmentConfirmationWorker.process();
        }
    }
	
    private boolean readyToSendAgain() {
    	// Example with LAST_RAN 1000 and interval 5: fire minute 1004 gives 4 and is skipped,
    	// while 1005 gives 5 and sends.
    	if (checkInterval > 0 && (currentFireTime - lastMinuteSent >= checkInterval)) 
    		return true;
    	else {
    		log.debug("Within Refresh interval : " + checkInterval); 
			return false;
    	}
		
    }
    
    public Properties getQuartzProperties() {
		return quartzProperties;
	}

	public void setQuartzProperties(Properties quartzProperties) {
		this.quartzProperties = quartzProperties;
	}

}
