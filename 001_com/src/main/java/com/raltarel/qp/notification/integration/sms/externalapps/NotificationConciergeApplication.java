/*
 * Created by the factory for appId concierge; it adds nothing to NotificationApplication, whose
 * constructor does all type and contact handling.
 */
package com.raltarel.qp.notification.integration.sms.externalapps;

import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import java.util.Map;

public class NotificationConciergeApplication extends NotificationApplication
{

    public NotificationConciergeApplication(String messageType, AppointmentWrapper appointment, Map<String, String> customDataMap)
    {
        super(messageType, appointment, customDataMap);
    }

}
