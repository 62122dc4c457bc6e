/*
 * Records FM fault events in the local database on non-central systems and later forwards the
 * unsent ones to central. The first call to handleFaultManagerEvent sets up sending: it reads the
 * severity filter, weekly upload schedule and resend interval from system parameters, then
 * schedules the send task bean on the thread pool. That task calls handleEvent with SEND_FAULT.
 * Only inside the schedule does it query unsent faults at or below the filter level, send them one
 * at a time through the connection manager, and mark each delivered row as stored centrally.
 * isSendConfigured, uploadSeverityFilter and fmEventUploadSchedule are shared between these paths.
 */
package com.raltarel.qp.jiql.core.fm;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.core.fm.Level;
import com.raltarel.qp.core.util.FaultSeverity;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.displayqueue.AppContext;
import com.raltarel.qp.jiql.core.cms.TimeInterval;
import com.raltarel.qp.jiql.core.stat.DataUploadScheduleItem;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class FaultManagerBean implements FaultManager {

	private FaultDao faultDao;
	private ConnectionManager connectionManager;
	private ThreadPoolTaskScheduler threadPoolTaskScheduler;
	private SystemManager systemManager;
	/**
	 * Set only at the very end of scheduleFaultSending, so a failure earlier in that method leaves
	 * it false and the next fault event retries the setup.
	 */
	private Boolean isSendConfigured = false;
	/**
	 * Holds this default until scheduling replaces it with the fault.upload.level parameter.
	 */
	private FaultSeverity uploadSeverityFilter = FaultSeverity.ERROR;
	/**
	 * Stays empty until scheduling runs, so a SEND_FAULT event before then matches no interval and
	 * sends nothing.
	 */
	private List<TimeInterval>  fmEventUploadSchedule = new ArrayList<>();
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	private final Logger log = LoggerFactory.getLogger(getClass());
	private SystemParameterCache systemParameterCache;

	public FaultManagerBean(){}

	/**
	 * Fault manager listen to events
	 */
	@Override
	public Result handleCommand(Command command) throws QException {
		// Commands are not acted on; every command gets the same placeholder result.
		return new QPResult("N/A");
		
	}

	/**
	 * Send faults to central on timer thread with eventName=SEND_FAULT
	 */
	@Override
	public void handleEvent(Event event) throws QException{		
		// Any other event name is ignored, and putting the constant first also tolerates a null
		// name.
		if ("SEND_FAULT".equals(event.getEventName()))   { 
			if (inUploadSchedule()) {
				sendFaultsCentral();
			}
		}
	}

	/**
	 * Stores QP event of type FaultManagerEvent: level, eventTitle, eventData, unitId, branch and timestamps.
	 * When the system is not central, the fault data is stored in the database for future upload.
	 */
	@Override
	public Boolean handleFaultManagerEvent(FaultEvent event) {
		try {
			// This is checked without the lock before calling the synchronized setup, which checks
			// again, so concurrent first events schedule the task only once.
			if (!isSendConfigured) {
				scheduleFaultSending();
			}
			// The setup above runs even for events that this check then rejects.
			if(!event.getEventType().equals(EventType.FM)){
				log.error("Fault manager received an event that is not of Event type FM");
				return false;
			}

			// On a central system nothing is stored, and the method still returns true.
			if (!(systemManager.isCentral())) {  

				FaultJpa fault = new FaultJpa();

				// Severity may arrive as a FaultSeverity, a Level or a plain Integer; any other
				// type, or none, leaves the severity level unset.
				Object severity = event.getParameter("severity");
				if (severity instanceof FaultSeverity) {
					fault.setSeverityLevel(((FaultSeverity)severity).level());
				} else if (severity instanceof Level) {
					fault.setSeverityLevel(((Level)severity).level());
				} else if (severity instanceof Integer) {
					fault.setSeverityLevel((Integer)severity);
				}

				Long unitId = event.getUnitId();
				fault.setUnitId(unitId);

				// When the event carries no branchId and the unit id is at least 100000000000,
				// CommonUtil derives the branch from the unit id. A smaller or null unit id leaves
				// the branch null.
				Integer branchId = (Integer)event.getParameter("branchId");
				if (branchId == null && unitId != null && unitId >= 100000000000L) {
					branchId = CommonUtil.getBranchId(unitId);
				}
				fault.setBranchId(branchId);
				fault.setEventTitle(event.getEventName());
				fault.setEventData((String)event.getParameter("eventData"));
				// Both stored times are taken now, not from the event: the server time and the
				// current UTC time.
				fault.setBranchEventTime(timeUtilV2.getServerTimeAsString());
				fault.setEventTime(timeUtilV2.getCurrentTimeAsString("UTC"));
				// A false value marks the row for pickup by sendFaultsCentral.
				fault.setStoredCentral(false);
				faultDao.create(fault);
			}

		}catch (Exception e) {
			// Any failure, including a failed schedule setup or a parameter of the wrong type in a
			// cast, is logged and returned as false rather than thrown.
			log.warn("Could not save fault: " + event.getEventName()  + ". Error message : " + e.getMessage());
			return false;
		}
		return true;
	} 


	private FaultSeverity setUpoladSeverityFilter() {

		// An unset parameter gives ERROR, and a value that is not exactly a FaultSeverity constant
		// name also falls back to ERROR.
		String uploadLevel=systemParameterCache.getSystemParameterValue("fault.upload.level", FaultSeverity.ERROR.name());

		try {
			return FaultSeverity.valueOf(uploadLevel);

		}catch (IllegalArgumentException e){
			log.error("Configured severity filter is not valid. Using default");
			return FaultSeverity.ERROR;
		}


	}	

	/**
	 * Set data upload schedule according to system parameter
	 * @throws QException
	 */
	private synchronized void scheduleFaultSending() throws QException {		   
		// Second check under the lock, paired with the unlocked check in handleFaultManagerEvent.
		if (isSendConfigured) {
			return;
		}
		uploadSeverityFilter = setUpoladSeverityFilter();
		// The default value covers Monday to Friday all day. An empty or blank value instead
		// selects all seven days.
		String schedule = systemParameterCache.getSystemParameterValue("fault.upload.schedule", "[{\"days\":[\"Mon\", \"Tue\",\"Wed\",\"Thu\",\"Fri\"],\"time\":\"00:00-23:59\"}]");
		if (schedule != null && schedule.trim().length() > 0) {
            List<DataUploadScheduleItem> scheduleItems = parseDataUploadSchedule(schedule);
            setDataUploadSchedule(scheduleItems);
        } else {
            setDefaultDataUploadSchedule();
        }

		Long delayMinutes;
		try {
			// A value that is not a number falls back to 60 minutes.
			delayMinutes = Long.parseLong(systemParameterCache.getSystemParameterValue("fault.upload.resendIntervalMinutes", "60"));
		}
		catch(NumberFormatException e) {
			log.debug("Could not get fault manager send interval from config. Using default value");
			delayMinutes = 60L;
		}
        int startDelay = 1;
        
        Calendar startAt = Calendar.getInstance();
        startAt.add(Calendar.MINUTE, startDelay);  

        // For example, 15 minutes gives 60 * 1000 * 15 = 900000 ms between runs.
        Long delayMs = 60 * 1000L * delayMinutes;

        Date startTime = startAt.getTime();

        ApplicationContext ctx = AppContext.getApplicationContext();
        // The task is fetched from the Spring context by bean name rather than injected.
        SendFaultsTaskInterface task = (SendFaultsTaskInterface)ctx.getBean("sendFaultsTaskInterface");
        
        // With a fixed delay, each wait starts when the previous run ends, so a slow upload pushes
        // later runs back.
        threadPoolTaskScheduler.scheduleWithFixedDelay(task, startTime ,delayMs);
        log.info("FM data upload scheduled with {} minutes interval. First upload at {}.", delayMinutes, startAt.getTime());
        isSendConfigured = true;
	}

    // hh:mm-hh:mm
    private static List<DataUploadScheduleItem> parseDataUploadSchedule(String schedule) throws QException {
        try {
            return JsonUtil.convertArrayResult(schedule, DataUploadScheduleItem[].class, DataUploadScheduleItem.class);
        } catch (Exception e) {
            // Any parse failure becomes QException E5090 carrying the original message, which
            // aborts setup before isSendConfigured is set.
            throw new QException(QExceptionCode.E5090, new String[]{e.getMessage()});
        }
    }

    private void setDataUploadSchedule(List<DataUploadScheduleItem> scheduleItems) throws QException {
        // Clearing first keeps a rebuilt schedule from stacking on an older one; each day of each
        // item becomes one interval, so a five-day item yields five.
        fmEventUploadSchedule.clear();
        for (DataUploadScheduleItem item : scheduleItems) {
            for (String day : item.getDays()) {
                TimeInterval.from(day, item.getTime());
                fmEventUploadSchedule.add(TimeInterval.from(day, item.getTime()));
            }
        }
    }
    /**
     * Covers all seven days for the whole day, for a blank schedule parameter.
     */
    private void setDefaultDataUploadSchedule() throws QException {
        String[] weekdays = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        for (String day : weekdays) {
            fmEventUploadSchedule.add(TimeInterval.from(day, "00:00-23:59"));
        }
    }
    
	/**
	 * Checks whether the current time is within the upload schedule
	 */
	private boolean inUploadSchedule() {
	    // One matching interval is enough; an empty schedule returns false.
	    Calendar now = Calendar.getInstance();
	    for (TimeInterval ti : fmEventUploadSchedule) {
	        if (ti.within(now)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Send events to central in case of connection to central that meet the severity filter
	 */
	private void sendFaultsCentral() {
		List<FaultJpa> faults = null;
		try {
			// Uses the filter level fixed at scheduling time; a read failure skips this run.
			faults = faultDao.getAllUnsentFaults(uploadSeverityFilter.level());
		} catch (QException e) {
			log.error("Could not read unsent FM events from database");
			return;
		}

		// Send one and one event instead of all - in case we loose connection in the middle of a burst
		for (FaultJpa fault : faults) {
			QPEvent centralFMEvent = createCentralFMEvent(fault);
			try {
				// Send the event
				connectionManager.sendEvent(centralFMEvent);
				// Event was sent successfully
				fault.setStoredCentral(true);
				// The row is marked only after sendEvent returns, so a failed send leaves it for
				// the next run.
				faultDao.update(fault);
			}
			catch(QException e) {
				// 3030: no connection to central
				if(e.getErrorCode() == 3030) {
					// Stops the rest of the batch; every row not yet marked stays unsent for the
					// next run.
					log.warn("Could not send {} FM  events to CENTRAL : No connection.", faults.size());
					break;
				}
				else {
					// Any other error skips only this fault and carries on with the next.
					log.warn("Could not send FM event with id [{}] to CENTRAL : {}", fault.getId(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Create event for central
	 * 
	 * @param fault
	 */
	private QPEvent createCentralFMEvent(FaultJpa fault) {
		QPEvent centralFMEvent = new QPEvent();
		centralFMEvent.setEventType(EventType.FM);
		centralFMEvent.setEventName(fault.getEventTitle());
		centralFMEvent.setUnitId(fault.getUnitId());
		// The event time is the moment of sending, while the fault's stored times travel as
		// parameters.
		centralFMEvent.setTime(timeUtilV2.getServerTimeAsString());
		centralFMEvent.setParameter("severity", fault.getSeverityLevel());
		centralFMEvent.setParameter("eventData", fault.getEventData());
		centralFMEvent.setParameter("eventTime", fault.getEventTime());
		centralFMEvent.setParameter("branchEventTime", fault.getBranchEventTime());
		return centralFMEvent;
	}

	/**
	 * handleFaultManagerEvent uses systemManager, faultDao, systemParameterCache and
	 * threadPoolTaskScheduler; sending also needs connectionManager.
	 */
	public void setFaultDao(FaultDao faultDao) {
		this.faultDao = faultDao;
	}

	public void setConnectionManager(ConnectionManager connectionManager){
		this.connectionManager=connectionManager;
	}
		
	public void setThreadPoolTaskScheduler(ThreadPoolTaskScheduler threadPoolTaskScheduler) {
		this.threadPoolTaskScheduler = threadPoolTaskScheduler;
	}

	public void setSystemManager(SystemManager systemManager) {
		this.systemManager = systemManager;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}
}
