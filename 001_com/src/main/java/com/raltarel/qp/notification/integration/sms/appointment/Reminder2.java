/*
 * Second reminder instance. Its AR_reminder2 setting is read as minutes and multiplied by 60*1000,
 * so 15 yields 900000 ms before the appointment.
 */
package com.raltarel.qp.notification.integration.sms.appointment;

import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;

public class  Reminder2 extends Reminder{

    public Reminder2() {
        this.instanceId = 2;
        appRemindVariableName  = P.getP("APP_REMIND_VARIABLE_2");
        double timeForward =  Settings.getDouble("AR_reminder2");
        millisecondsForward = timeForward*60*1000;
    }
}
