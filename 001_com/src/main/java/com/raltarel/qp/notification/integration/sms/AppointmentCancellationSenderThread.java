/*
 * Sends the cancellation notice for one appointment on its own thread. run asks
 * ApplicationsFactory, with the "APP_CANCEL_type" key, for the application that gives the
 * notification type, email address and phone number. It stores the phone number and a generated
 * qWebBookId on the appointment, then serializes the appointment with Gson as the source text of a
 * SplicerPojo. The type code picks the channel: "1" tries email and falls back to SMS only when
 * sendEmail returns false, "2" sends email, "3" sends SMS, "4" sends both, and any other code
 * sends nothing. Each helper returns true only when its service call returns without throwing.
 */
package com.raltarel.qp.notification.integration.sms;

import com.google.gson.Gson;
import com.raltarel.qp.notification.integration.sms.externalapps.ApplicationsFactory;
import com.raltarel.qp.notification.integration.sms.externalapps.ExternalApplication;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.QWebBookUtil;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerPojo;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class <code>AppointmentCancellationSenderThread</code> is an extension of
 * the <code>Thread</code> class and is responsible for sending the appointment
 * cancellation notification by SMS and/or email. The appointment is serialized
 * to JSON and used as the source of the <code>Splicer</code> for the message.
 * 
 */

public class AppointmentCancellationSenderThread  extends Thread {
  /**
   * Setup logging
   */
  private final Logger	log							= LoggerFactory.getLogger(getClass()); 	
  /**
   * The SMS service that is used for sending the message. 
   */
  private SmsService smsService						= null;
  /**
   * The Email service that is used for sending the message
   */
  private EmailService emailService					= null;

  /**
   * Set by the constructor and changed in run (phone number, qWebBookId) before it is serialized,
   * so the splicer reads the updated object.
   */
  private AppointmentWrapper appointment 			= null;
    
	/**
	 * Constructor
	 * 
	 * @param _smsService the SMS Service
	 * @param _emailService the Email Service
	 * @param appointment the appointment
	 */
  	public AppointmentCancellationSenderThread(SmsService _smsService,EmailService _emailService, AppointmentWrapper appointment) {
	  this.smsService 				= _smsService;
	  this.emailService 			= _emailService;
	  this.appointment				= appointment;
  	}

  	/**
  	 * Runs this <code>Thread</code> and sends the message.
  	 */
    @Override
    public void run() {
    	
    
    	if (log.isDebugEnabled()) {
            log.debug("Processing appointment confirmation for branch [" + appointment.getBranchId() +
            								 "] branch name [" + appointment.getBranchName() +
	    								 	 "] appointment ID [" + appointment.getAppointmentId() +
	    								 	 "] service name [" + appointment.getServiceName() +
						  					 "] appointment ext ID [" + appointment.getAppointmentExtId() +
						  					 "] appointment start time ["+C.getFormattedDate(appointment.getStartTime().getTime(),"yyyy-MM-dd HH:mm:ss z") + "]");

        }

        ExternalApplication application = ApplicationsFactory.getApplication("APP_CANCEL_type", appointment);
		String type = application.getNotificationType();
		String emailAddress = application.getEmailAddress();
		String phoneNumber = application.getPhoneNumber();
		// Set before the Gson call below so the serialized JSON carries the number the application
		// resolved.
		appointment.setPhoneNumber(phoneNumber);

		QWebBookUtil qWebBookUtil = new QWebBookUtil();
		String qWebBookId = qWebBookUtil.generateQWebBookId(appointment.getAppointmentId(),appointment.getStartTime());
		appointment.setqWebBookId(qWebBookId);
		// The whole appointment as JSON is the splicer's source; both helpers fill their templates
		// from it with replaceAll, and for type "4" the same splicer serves both channels.
		String body = new Gson().toJson(appointment);
		Splicer splicer = new SplicerPojo();
		splicer.setSourceText(body);

		if (type.equals("1")) {
			// Fallback case: SMS is tried only if email had no service, no address, or threw while
			// sending.
			if(!sendEmail(emailService,emailAddress,splicer)){
				sendSMS(smsService,phoneNumber, splicer);
			}
		}
		else if (type.equals("2")) {
			sendEmail(emailService,emailAddress,splicer);
		} 
		else if (type.equals("3")) {
			sendSMS(smsService,phoneNumber, splicer);
		}
		else if (type.equals("4")) {
			sendSMS(smsService,phoneNumber, splicer);
			sendEmail(emailService,emailAddress,splicer);
		}
		else {
			log.warn("Not sending appointment cancellation. Notification type hasn't specified");
		}

	}

	/**
	 * The message template is chosen by the appointment's service id, and the content type
	 * defaults to "text/html". A false result covers a missing service, a null or empty address
	 * and a failed send, which is what triggers the type "1" fallback.
	 */
	private boolean sendEmail(EmailService emailService, String emailAddress, Splicer splicer) {
		if (emailService == null) {
			log.warn("Failed to send email, service unavailable");
		} else {
			if (emailAddress != null && !emailAddress.isEmpty()) {

					String emailMessage = Settings.getMessage("APP_CANCEL_EMAIL_MESSAGE", appointment.getServiceId());
					String subject = Settings.getString("APP_CANCEL_subject");
					String sendEmailType = Settings.getString("APP_CANCEL_EMAIL_TYPE", "text/html");


				// populate the splicable content
				emailMessage = splicer.replaceAll(emailMessage);
				subject = splicer.replaceAll(subject);

				// Only the send call is inside the try; a thrown exception is logged with its
				// message and the method falls through to return false.
				try {
					emailService.sendEmail(emailAddress, subject, emailMessage, sendEmailType);
					return true;
				} catch (Exception e) {
					log.error(this.getClass().getName() + " Error while sending Email: " + e.getMessage());
				}
			} else {
				log.error(this.getClass().getName() + " Can not send email, no customer email address is available.");
			}

		}
		return false;
	}

	/**
	 * Mirrors sendEmail for SMS: template by service id, content type defaulting to "text/plain",
	 * sent with the APPOINTMENT_CANCELLATION event type; returns false on a missing service, an
	 * empty number or a failed send.
	 */
	private boolean sendSMS(SmsService smsService, String phoneNumber, Splicer splicer) {

		if (smsService == null) {
			log.warn("Failed to send sms, service unavailable");
		} else {
			if (phoneNumber != null && !phoneNumber.isEmpty()) {

				String smsType = Settings.getString("APP_CANCEL_SMS_TYPE", "text/plain");
				String smsText = Settings.getMessage("APP_CANCEL_SMS_MESSAGE", appointment.getServiceId());

				// populate the splicable content
				smsText = splicer.replaceAll(smsText);

				try {
					smsService.sendSms(phoneNumber, smsText, smsType, NotificationEventType.APPOINTMENT_CANCELLATION);
					return true;
				} catch (Exception e) {
					log.error(this.getClass().getName() + " Error while sending SMS: " + e.getMessage());
				}
			} else {
				log.error(this.getClass().getName() + " Can not send SMS, no customer phone number available.");
			}
		}
		return false;
	}
}
