/*
 * Sends one appointment's confirmation by email, SMS or both, on its own thread. run asks
 * ApplicationsFactory for the "AC_type" application, which supplies the notification type, email
 * address and phone number. It then stores the phone number and a generated qWeb book id on the
 * appointment, serialises the appointment to JSON, and loads that JSON into a Splicer. The
 * Splicer's replaceAll fills tokens in the message templates. sendEmail and sendSMS return true
 * only when the service call returned without an exception. They log and return false when the
 * service is null, the address is empty or the call throws, and type "1" uses that false result to
 * fall back to SMS.
 */
package com.raltarel.qp.notification.integration.sms;

import com.google.gson.Gson;
import com.raltarel.qp.notification.integration.sms.externalapps.ApplicationsFactory;
import com.raltarel.qp.notification.integration.sms.externalapps.ExternalApplication;
import com.raltarel.qp.notification.integration.sms.util.AppointmentCalendarHelper;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.QWebBookUtil;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerPojo;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread class for sending Confirmations
*/
public class AppointmentConfirmationSenderThread extends Thread {
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Assigned once in the constructor and read by run and the send helpers; a null service is
	 * handled in the helpers, not here.
	 */
	private SmsService smsService = null;
	private EmailService emailService = null;
	private AppointmentWrapper appointment = null;
	
	/**
	 * Constructor used to initialize the appointment and services
	 * @param _smsService
	 * @param _emailService
	 * @param _appointment
	 */
	public AppointmentConfirmationSenderThread(SmsService _smsService, EmailService _emailService, AppointmentWrapper _appointment  ) {
		smsService = _smsService;
		emailService = _emailService;
		appointment = _appointment;
	}
	
	/**
	 * executes a thread to send SMS or EMAIL
	 */
	@Override
	public void run() {
		if (log.isDebugEnabled()) {
			log.debug("Processing appointment confirmation for branch ["+appointment.getBranchId()+"] branch name ["+appointment.getBranchName()+"] appointment ID [" + appointment.getAppointmentId()+"] service name ["+ appointment.getServiceName()+"] appointment ext ID ["+appointment.getAppointmentExtId()+"] appointment start time ["+ C.getFormattedDate(appointment.getStartTime().getTime(), "yyyy-MM-dd HH:mm:ss z")+"]");
		}

		ExternalApplication application = ApplicationsFactory.getApplication("AC_type", appointment);
		String type = application.getNotificationType();
		String emailAddress = application.getEmailAddress();
		String phoneNumber = application.getPhoneNumber();
		
		// Set before serialisation, so the phone number is part of the JSON the splicer
		// substitutes from.
		appointment.setPhoneNumber(phoneNumber);

		// handling qWeb bookId
		QWebBookUtil qWebBookUtil = new QWebBookUtil();

		// creating qWeb link for qWebService SMS
		String qWebBookId = qWebBookUtil.generateQWebBookId(appointment.getAppointmentId(), appointment.getStartTime());
		// setting value to appointmentConfirmation wrapper
		appointment.setqWebBookId(qWebBookId);

		// convert the appointment confirmation wrapper to json
		Gson gson = new Gson();
		// Taken after both setters, so template tokens can resolve the phone number and qWebBookId
		// as well as the fetched fields.
		String jsonString = gson.toJson(appointment);

		// replacing tokens of the content of either SMS or Email
		Splicer splicer = new SplicerPojo();
		splicer.setSourceText(jsonString);

		// Type "1" sends email and tries SMS only if email returned false; "2" sends email only;
		// "3" sends SMS only; "4" sends SMS and then email, ignoring both results.
		if(type.equals("1")) {
			boolean result = sendEmail(emailService, emailAddress, splicer);
			if(!result) {
				sendSMS(smsService, phoneNumber, splicer);
			}

		}else if(type.equals("2") ){
			sendEmail(emailService, emailAddress, splicer);
		}else if(type.equals("3")) {
			sendSMS(smsService, phoneNumber, splicer);
		}else if(type.equals("4")) {
			sendSMS(smsService, phoneNumber, splicer);
			sendEmail(emailService, emailAddress, splicer);
		}else {
			// Any other type value sends nothing for this appointment.
			log.warn("Not sending appointment confirmation. Notification type hasn't specified");
		}

	}

	/**
	 * Sending an email to the customer after booking confirmation
	 * @param emailService
	 * @param emailAddress
	 * @param splicer
	 */
	private boolean sendEmail(EmailService emailService, String emailAddress, Splicer splicer) {

		// A missing service skips to the final false, which for type "1" triggers the SMS
		// fallback.
		if (emailService == null) {
			log.warn("Failed to send email, service unavailable");
		}
		else {
			if (emailAddress == null || emailAddress.isEmpty()) {
				log.error(this.getClass().getName()+" Can not send email, no customer email address is available.");
			}
			else {
				// The body template is chosen per service id; the same splicer fills tokens in
				// both the subject and the body.
				String messageText = Settings.getMessage("AC_EMAIL_MESSAGE", appointment.getServiceId());
				String subject = Settings.getString("AC_subject");
				String contentType = Settings.getString("AC_EMAIL_TYPE","text/html");
				messageText = splicer.replaceAll(messageText);
				subject = splicer.replaceAll(subject);
				try {
					// When AC_ATTACH_CALENDER is true, the calendar helper's text is passed as an
					// extra argument built from the same appointment.
					if (Settings.getBoolean("AC_ATTACH_CALENDER")) {
						AppointmentCalendarHelper calendarHelper = new AppointmentCalendarHelper(appointment);
						emailService.sendEmail(emailAddress, subject, messageText, contentType, calendarHelper.toString());
					} else {
						emailService.sendEmail(emailAddress, subject, messageText, contentType);
					}
					// Reached only after sendEmail returned normally.
					return true;
				} catch (Exception e) {
					// Any exception is logged with its message only and turned into a false
					// result.
					log.error(this.getClass().getName()+" Error while sending Email: " + e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * Sending a notification to customer mobile for appointment confirmation
	 * @param smsService
	 * @param phoneNumber
	 * @param splicer
	 */
	private boolean sendSMS(SmsService smsService, String phoneNumber, Splicer splicer) {
		if (smsService == null) {
			log.warn("Failed to send sms, service unavailable");

		}else {
			if (phoneNumber == null || phoneNumber.isEmpty()){
				log.error(this.getClass().getName()+" Can not send SMS, no customer phone number available.");
			}else {
				// SMS content type defaults to text/plain, unlike the text/html default used for
				// email.
				String contentType = Settings.getString("AC_SMS_TYPE", "text/plain");
				String smsText = Settings.getMessage("AC_SMS_MESSAGE", appointment.getServiceId());
				smsText = splicer.replaceAll(smsText);
				try {
					// The event type marks this SMS as an appointment confirmation for the
					// service.
					smsService.sendSms(phoneNumber, smsText, contentType, NotificationEventType.APPOINTMENT_CONFIRMATION);
					return true;
				} catch (Exception e) {
					log.error(this.getClass().getName()+" Error while sending SMS: " + e.getMessage());
				}
			}
		}
		return false;
	}
}
