/*
 * Contract for the SMS gateway implementations. The general sendSms takes a phone number, text,
 * content type and an optional NotificationEventType. Each other method takes a parameter holder
 * defined by one particular gateway implementation, so every implementing class must provide all
 * of them, including those for other gateways.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.beepsend.SmsServiceBeepsendImplementation;
import com.raltarel.qp.notification.integration.sms.http.SmsServiceHttpImplementation;
import com.raltarel.qp.notification.integration.sms.qmaticsms.SmsServiceRaltarelSMSImplementation;
import com.raltarel.qp.notification.integration.sms.smtp.SmsServiceSmtpImplementation;
import com.raltarel.qp.notification.integration.sms.twilio.SmsServiceTwilioImplementation;

public interface SmsService {
    void sendSms(String phoneNumber, String message, String contentType, NotificationEventType type);
    void sendSms(SmsServiceHttpImplementation.SmsHttpParamHolder params);
    void sendSmtpSms(SmsServiceSmtpImplementation.SmsSmtpParamHolder params);
    void sendBeepSendSms(SmsServiceBeepsendImplementation.BeepsendParamHolder params);
    void sendTwilioSms(SmsServiceTwilioImplementation.TwilioParamHolder params);
    void sendRaltarelSms(SmsServiceRaltarelSMSImplementation.RaltarelSMSParamHolder params);
}
