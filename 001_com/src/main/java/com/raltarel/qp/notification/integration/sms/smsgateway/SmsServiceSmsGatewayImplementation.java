/*
 * Sends one SMS through a generated SOAP gateway client. It strips whitespace from the number,
 * reads the endpoint URL and credentials from Settings, builds the client against that URL and
 * calls its send operation once. A malformed URL or a web service failure is logged and swallowed,
 * so the caller gets no failure signal.
 */
package com.raltarel.qp.notification.integration.sms.smsgateway;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.ws.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.renvovio.it.webservices.smsgateway.SMSGateway;
import za.co.renvovio.it.webservices.smsgateway.SMSGatewaySoap;

/**
 * SMS service that sends messages through the SMSGateway SOAP service.
 * <p>
 * All whitespace is removed from the mobile number before sending.
 *
 */
public class SmsServiceSmsGatewayImplementation extends AbstractSmsService {

    private static final Logger log = LoggerFactory.getLogger(SmsServiceSmsGatewayImplementation.class);

    @Override
    public void sendSms(String rawMobileNumber, String message, String contentType, NotificationEventType eventType) {
        // Removes every whitespace character, so "12 345 678" is sent as "12345678".
        String mobileNumber = rawMobileNumber.replaceAll("\\s","");
        String endpoint = Settings.getString("NEDBANK_endpoint");
        String user = Settings.getString("NEDBANK_user");
        String pass = Settings.getString("NEDBANK_pw");

        URL url;
        // A malformed endpoint ends the call after logging; nothing is thrown to the caller.
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            log.error(e.toString());
            return;
        }

        try {
            SMSGateway gateway = new SMSGateway(url);
            SMSGatewaySoap gatewaySoap = gateway.getSMSGatewaySoap();

            log.info("Sending SMS message [" + endpoint + "]");
            // This guard keeps the recipient and message text out of the logs unless debug logging
            // is on.
            if (log.isDebugEnabled()) {
                log.debug("Recipient(s): [" + mobileNumber + "]");
                log.debug("Message: [" + message + "]");
            }

            // The second argument is always an empty string. The returned number is only logged at
            // debug level and never checked.
            long result = gatewaySoap.sendSMS(mobileNumber, "", message, user, pass);

            if (log.isDebugEnabled()) {
                log.debug("Result: [" + result + "]");
            }
        } catch (WebServiceException e) {
            log.error("Connection SMS Gateway failed:");
            log.error(e.getMessage());
        }
    }

}
