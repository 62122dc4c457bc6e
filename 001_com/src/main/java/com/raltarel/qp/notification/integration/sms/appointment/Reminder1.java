package com.raltarel.qp.notification.integration.sms.appointment;

import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;

public class Reminder1 extends Reminder{
/**
 * Hours to ms: 60*60*1000 = minutes in hour * seconds in minute * ms in second
 */

    public Reminder1() {
        this.instanceId = 1;
        appRemindVariableName  = P.getP("APP_REMIND_VARIABLE_1");
        double timeForward = Settings.getDouble("AR_reminder1");
        // AR_reminder1 is in hours and may be fractional: 1.5 gives 5,400,000 ms.
        millisecondsForward = timeForward*60*60*1000;

    }
}
