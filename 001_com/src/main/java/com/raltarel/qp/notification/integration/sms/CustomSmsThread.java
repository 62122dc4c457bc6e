/*
 * Sends one custom SMS on its own thread: run() passes the event's phone number and message to the
 * SmsService as plain text.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.server.connectors.rest.pojo.CustomSmsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSmsThread extends Thread{
    private final Logger log = LoggerFactory.getLogger(getClass());
    private Splicer splicer = null;
    private CustomSmsEvent event = null;
    private SmsService smsService = null;
    
    public CustomSmsThread(SmsService _smsService, Splicer _splicer, CustomSmsEvent _event){
        smsService = _smsService;
        splicer = _splicer;
        event = _event;
    }

	@Override
	public void run() {
		String phoneNumber = event.getPhoneNumber();
		String messageText = event.getMessage();

		// The type argument is null, so this send is not tagged with any NotificationEventType.
		smsService.sendSms(phoneNumber, messageText, "text/plain", null);
	}
}
