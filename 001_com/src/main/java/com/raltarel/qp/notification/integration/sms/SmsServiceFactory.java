/*
 * Chooses and creates the SMS gateway implementation named by the GW_type setting. The setting is
 * compared exactly against a fixed set of type strings, each mapped to a fully qualified class
 * name. That class is then loaded and created through its no-arg constructor by reflection. An
 * unknown type, or a reflection failure that is caught, gives null, so callers must check the
 * result.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServiceFactory {

    private final static Logger log = LoggerFactory.getLogger(SmsServiceFactory.class);

    public static SmsService getSmsImplementation() {
        SmsService smsService = null;

        // A null setting would throw NullPointerException at the first equals call, so Settings
        // must return a non-null string.
        String smsType = Settings.getString("GW_type");
        String className = "";

        // The comparison is case-sensitive, so "smtp" falls through to the unknown-type branch.
        if (smsType.equals("SMTP")) {
            className = "com.raltarel.qp.notification.integration.sms.smtp.SmsServiceSmtpImplementation";
        } else if (smsType.equals("INTELI")) {
            className = "com.raltarel.qp.notification.integration.sms.intelehttp.SmsServiceInteleHttpImplementation";
        } else if (smsType.equals("NEDBANK")) {
            className = "com.raltarel.qp.notification.integration.sms.smsgateway.SmsServiceSmsGatewayImplementation";
        } else if (smsType.equals("HTTP")) {
            className = "com.raltarel.qp.notification.integration.sms.http.SmsServiceHttpImplementation";
        } else if (smsType.equals("TIBCO")) {
            className = "com.raltarel.qp.notification.integration.sms.tibcoSmsGateway.TibcoSmsGatewayImplementation";
        } else if (smsType.equals("BEEPSEND")) {
            className = "com.raltarel.qp.notification.integration.sms.beepsend.SmsServiceBeepsendImplementation";
        } else if (smsType.equals("TWILIO")) {
            className = "com.raltarel.qp.notification.integration.sms.twilio.SmsServiceTwilioImplementation";
        } else if (smsType.equals("QMATICSMS")) {
            className = "com.raltarel.qp.notification.integration.sms.qmaticsms.SmsServiceRaltarelSMSImplementation";
        } else {
            log.debug("SMS Gateway information has not been entered in SMS Admin");
            return smsService;

        }
        try {
            // asSubclass throws ClassCastException if the named class does not implement
            // SmsService; that exception is not caught here.
            Class<? extends SmsService> implClass = Class.forName(className).asSubclass(SmsService.class);
            smsService = implClass.newInstance();
        } catch (ClassNotFoundException e) {
            log.error("SMS implementation must be in class path", e);
        } catch (InstantiationException e) {
            log.error("SMS implementation must be concrete", e);
        } catch (IllegalAccessException e) {
            log.error("SMS implementation must have a no-arg constructor", e);
        }
        return smsService;
    }

}
