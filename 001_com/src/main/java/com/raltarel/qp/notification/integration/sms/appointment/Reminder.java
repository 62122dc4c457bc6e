/*
 * Base for appointment reminders: a subclass constructor sets the instance id, the variable name
 * and the offset before the appointment in milliseconds. An instance counts as enabled only when
 * the offset is above zero. Static helpers read the refresh and enabled settings and the current
 * minute since the Unix epoch.
 */
package com.raltarel.qp.notification.integration.sms.appointment;

import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.util.Date;

public abstract class Reminder {
    int instanceId;


    String appRemindVariableName;

    // offset before the appointment, in ms
    double millisecondsForward;



    public int getInstanceId() {
        return instanceId;
    }

    public static int getCheckInterval() {
        return Settings.getInt("AR_refresh");
    }

    public  double getMillisecondsForward() {
        return millisecondsForward;
    }

    public  boolean isInstanceEnable() {
        return (millisecondsForward > 0);
    }

    protected static long getCurrentMinute(){
        // Minute from unix timestamp
        long currentSecond = (new Date()).getTime() / 1000;
        return currentSecond / 60;
    }

    public String getAppRemindVariableName() {
        return appRemindVariableName;
    }


    public static boolean isRemindersEnable(){
        return Settings.getBoolean("AR_enabled");
    }


}
