/*
 * Singleton created at deployment that schedules a daily timer to purge old appointments through
 * AppointmentManager.deleteOldAppointments. On startup it reads the time of day from
 * "appointment.sync.delete.time", defaulting to 02:00. It then cancels any timer tagged
 * "deleteAppointments", so redeployments do not stack duplicate timers. It creates a repeating
 * one-day timer starting at the next occurrence of that time. Each timeout reads the days to keep
 * from "appointment.sync.delete.older.than.noofdays", defaulting to 2.
 */
package com.raltarel.qp.appointment;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Startup
public class DeleteOldAppointmentManagerBean {

    private static final Logger log = LoggerFactory.getLogger(DeleteOldAppointmentManagerBean.class);

    /**
     * Info tag attached to the timer; it is how startTimer recognises this bean's earlier timers.
     */
    private final String DELETE_OLD_APPOINTMENTS = "deleteAppointments";

    private AppointmentManager appointmentManager;
    private CentralSystemManager systemManager;

    @Resource
    private TimerService timerService;

    @PostConstruct
    public void startTimer() {
        try {
            Date startTime = getTimerStartTime();

            Collection<Timer> timers = timerService.getTimers();
            for (Timer obj : timers) {
                // A timer whose info is not a String throws ClassCastException, and a null info
                // makes equals throw NullPointerException. Neither is caught by the QException
                // handler.
                String info = (String) obj.getInfo();
                if (info.equals(DELETE_OLD_APPOINTMENTS)) {
                    obj.cancel();
                }
            }

            // repeat once a day
            timerService.createTimer(startTime, 86400000L,
                    DELETE_OLD_APPOINTMENTS);

        } catch (QException e) {
            log.error("Init failed", QException.getQPStackTrace(e));
        }
    }

    @Timeout
    private void deleteOldAppointments() {
        try {
            // Every Exception is caught and only its message is logged, so a failed run does not
            // propagate out of the timeout method.
            SystemParameter systemParam = systemManager.getSystemParameterForDefaultAgentProfile("appointment.sync.delete.older.than.noofdays");
            int noOfDaysToKeep = 2;
            if (systemParam != null) {
                // A non-numeric value throws NumberFormatException, which the catch below logs, so
                // no deletion happens on that run.
                noOfDaysToKeep = Integer.parseInt(systemParam.getValue());
            }
            appointmentManager.deleteOldAppointments(noOfDaysToKeep);
        } catch (Exception e) {
            log.error("Could not delete old appointments: " + e.getMessage());
        }
    }

    private Date getTimerStartTime() throws QException {
        String deleteTime = null;
        // Existence is checked first because this parameter is optional; without it the default
        // time is used.
        if (systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "appointment.sync.delete.time")) {
            SystemParameter systemParam = systemManager.getSystemParameterForDefaultAgentProfile("appointment.sync.delete.time");
            deleteTime = systemParam.getValue();
        }
        // Defaults of 2 and 0; the leading zeros do not change the values.
        int startHour = 02;
        int startMinute = 00;
        if (deleteTime == null || deleteTime.equals("")) {
            deleteTime = "02:00";
        } else {
            try {
                // Example: "23:30" gives pos 2, hour 23 and minute 30. Without a colon,
                // substring(0, -1) throws and the defaults stay. If only the minute part fails,
                // the parsed hour is kept with minute 0. Values are not range-checked.
                int pos = deleteTime.indexOf(":");
                startHour = Integer.parseInt(deleteTime.substring(0, pos));
                pos++;
                startMinute = Integer.parseInt(deleteTime.substring(pos));
            }
            catch (Exception e) {
                log.error("Unable to parse start time for deletion of old appointments, {}. Expecting format hh:mm", deleteTime, e);
            }
        }
        GregorianCalendar gc = new GregorianCalendar();
        int year = gc.get(Calendar.YEAR);
        int month = gc.get(Calendar.MONTH);
        int day = gc.get(Calendar.DAY_OF_MONTH);
        int hour = gc.get(Calendar.HOUR_OF_DAY);
        int minute = gc.get(Calendar.MINUTE);
        // Today at startHour:startMinute:00 in the server's default time zone; milliseconds keep
        // their current value.
        gc.set(year, month, day, startHour, startMinute, 0);
        // Example with start 02:00: at 14:10 the hour is past, so the timer starts tomorrow at
        // 02:00; at 01:59 it starts today. At exactly 02:00 neither branch applies, so the start
        // is today, at or just before now.
        if (hour > startHour) {
            gc.add(Calendar.DAY_OF_YEAR, 1); // > call tomorrow at startHour
        } else if (hour == startHour && minute > startMinute) {
            // last hour, expired call tomorrow at startHour instead
            gc.add(Calendar.DAY_OF_YEAR, 1);
        }
        log.info("Start time for deleting old appointments: " + gc.getTime().toString());
        return gc.getTime();
    }

    @EJB
    public void setAppointmentManager(AppointmentManager appointmentManager) {
        this.appointmentManager = appointmentManager;
    }

    @EJB
    public void setSystemManager(CentralSystemManager systemManager) {
        this.systemManager = systemManager;
    }

}
