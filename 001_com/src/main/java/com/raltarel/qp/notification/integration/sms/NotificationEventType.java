/*
 * Kinds of notification that SmsService.sendSms can be tagged with.
 */
package com.raltarel.qp.notification.integration.sms;

public enum NotificationEventType {
	VISIT_CREATE, VISIT_REMINDER, VISIT_CALL, VISIT_END, APPOINTMENT_CONFIRMATION, APPOINTMENT_REMINDER, APPOINTMENT_CANCELLATION, SLA_ALERT, ARRIVAL_ALERT, CONFIG_TEST;
}
