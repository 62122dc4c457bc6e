/*
 * Creates the email service by reflection from one fixed SMTP implementation class name. If the
 * class is missing, cannot be instantiated or has no accessible constructor, the error is logged
 * and null is returned, so callers must handle a null service.
 */
package com.raltarel.qp.notification.integration.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailServiceFactory {

	private final static Logger log = LoggerFactory.getLogger(EmailServiceFactory.class);

	/**
	 * Creates a new instance on every call; nothing is cached.
	 */
	public static EmailService getEmailImplementation() {
		EmailService emailService = null;
		String className = "com.raltarel.qp.notification.integration.sms.smtp.EmailServiceSmtpImplementation";
		try {
			Class<? extends EmailService> implClass = Class.forName(className).asSubclass(EmailService.class);
			emailService = implClass.newInstance();
		} catch (ClassNotFoundException e) {
			log.error("Email implementation must be in class path", e);
		} catch (InstantiationException e) {
			log.error("Email implementation must be concrete", e);
		} catch (IllegalAccessException e) {
			log.error("Email implementation must have a no-arg constructor", e);
		}
		return emailService;
	}

}
