/*
 * Sends one plain-text SMS to a number and message given by the caller, on its own thread, as a
 * line test.
 */
package com.raltarel.qp.notification.integration.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLogicLineTestEventThread extends Thread {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private SmsService smsService = null;

    private String mobile = "";
    private String message = "";

    public ApplicationLogicLineTestEventThread(final SmsService _smsService, final String _mobile, final String _message) {
        smsService = _smsService;
        mobile = _mobile;
        message = _message;
    }

    @Override
    public void run() {
        log.debug("Line test, sending sms message [" + message + "] to phone number [" + mobile + "]");
        // Passes null as the notification event type, unlike the other alert threads, which tag
        // their messages.
        smsService.sendSms(mobile, message, "text/plain", null);
    }

}
