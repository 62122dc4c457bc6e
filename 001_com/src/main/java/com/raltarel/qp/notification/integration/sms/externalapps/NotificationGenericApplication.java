/*
 * Created by the factory for appId generic; it passes its arguments straight to
 * NotificationApplication and adds no behaviour of its own.
 */
package com.raltarel.qp.notification.integration.sms.externalapps;

import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import java.util.Map;

public class NotificationGenericApplication extends NotificationApplication{

	public NotificationGenericApplication(String messageType,
			AppointmentWrapper appointment, Map<String, String> customDataMap) {
		super(messageType, appointment, customDataMap);
	}


}
