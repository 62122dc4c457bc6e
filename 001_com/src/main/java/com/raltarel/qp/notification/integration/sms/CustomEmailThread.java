/*
 * Sends one custom email on its own thread: run() passes the event's recipient, subject and
 * message to the given EmailService as plain text.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.server.connectors.rest.pojo.CustomEmailEvent;

public class CustomEmailThread extends Thread{
    private EmailService emailService;
    private CustomEmailEvent event;
    
    public CustomEmailThread(EmailService emailService, CustomEmailEvent event){
        this.emailService = emailService;
        this.event = event;
    }

	@Override
	public void run() {
		emailService.sendEmail(event.getTo(), event.getSubject(), event.getMessage(), "text/plain");
	}

}
