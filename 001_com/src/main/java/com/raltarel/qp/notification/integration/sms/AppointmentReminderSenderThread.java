/*
 * Sends one appointment reminder for a single appointment. run asks ApplicationsFactory for the
 * customer's notification type, email address and phone number. It stores the phone number and a
 * generated qWebBookId on the appointment, serialises the whole appointment to JSON with Gson, and
 * hands that JSON to a Splicer as source text. sendEmail and sendSMS pass configured templates
 * through the same splicer and report success as a boolean, which the type "1" path uses to fall
 * back from email to SMS.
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

public class AppointmentReminderSenderThread extends Thread {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private SmsService smsService = null;
    private EmailService emailService = null;
    /**
     * run changes this object itself by setting the phone number and qWebBookId on it, so the
     * caller's appointment is modified rather than a copy.
     */
    private AppointmentWrapper appointment = null;
    protected String inf = null; // info string for logging: branch ID + appointment ext ID

    /**
     * Creates a new reminder sender for the given appointment
     *
     * @param smsService
     * @param emailService
     * @param appointment
     */
    public AppointmentReminderSenderThread(SmsService smsService, EmailService emailService, AppointmentWrapper appointment) {
        // Either service may be null; the send methods then log a warning and return false instead
        // of failing.
        this.smsService = smsService;
        this.emailService = emailService;
        this.appointment = appointment;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Processing appointment reminder for branch " + "[" + this.appointment.getBranchId() + "] " + "branch name [" + this.appointment.getBranchName() + "] " + "appointment ID [" + this.appointment.getAppointmentId() + "] " + "service name [" + this.appointment.getServiceName() + "] " + "appointment ext ID [" + this.appointment.getAppointmentExtId() + "] " + "appointment start time [" + C.getFormattedDate(this.appointment.getStartTime().getTime(), "yyyy-MM-dd HH:mm:ss z") + "]");
        }

        // Define status string for logging
        this.inf = "Branch " + "[" + this.appointment.getBranchId() + "] " + "appointment ext ID [" + this.appointment.getAppointmentExtId() + "]";

        // The "AR_type" key and the appointment decide which ExternalApplication supplies the
        // contact details; the type string it returns selects the branch below.
        ExternalApplication application = ApplicationsFactory.getApplication("AR_type", appointment);
        String type;
        String emailAddress;
        String phoneNumber;
        type = application.getNotificationType();
        emailAddress = application.getEmailAddress();
        phoneNumber = application.getPhoneNumber();
        // Both values are set before the Gson call below so that they are part of the JSON the
        // splicer works from.
        this.appointment.setPhoneNumber(phoneNumber);
        QWebBookUtil qWebBookUtil = new QWebBookUtil();
        String qWebBookId = qWebBookUtil.generateQWebBookId(this.appointment.getAppointmentId(), this.appointment.getStartTime());
        this.appointment.setqWebBookId(qWebBookId);
        Gson gson = new Gson();
        String jsonString = gson.toJson(appointment);
        Splicer splicer = new SplicerPojo();
        splicer.setSourceText(jsonString);
        // The types are "1" email then SMS if email fails, "2" email only, "3" SMS only, and "4"
        // both. For type "4" the SMS goes first and the email is sent whatever the SMS result. Any
        // other value sends nothing.
        if (type.equals("1")) {
            // email preferred. if it fails we fall back to sms
            if (!sendEmail(emailService, emailAddress, splicer)) {
                sendSMS(smsService, phoneNumber, splicer);
            }
        } else if (type.equals("2")) {
            sendEmail(emailService, emailAddress, splicer);
        } else if (type.equals("3")) {
            sendSMS(smsService, phoneNumber, splicer);
        } else if (type.equals("4")) {
            //email and sms
            sendSMS(smsService, phoneNumber, splicer);
            sendEmail(emailService, emailAddress, splicer);
        } else {
            log.warn("Not sending appointment reminder. " + "Notification type hasn't specified");
        }
    }

    /**
     * Returns true only when emailService.sendEmail returns without throwing. A null service, a
     * null or empty address, or any exception from the send gives false. The body template is
     * looked up per service ID, and the subject is passed through the splicer like the body.
     */
    private boolean sendEmail(EmailService emailService, String emailAddress, Splicer splicer) {
        String emailTemplate;
        String subject;
        String messageType;
        String content;
        if (emailService != null) {
            if (!(emailAddress == null || emailAddress.isEmpty())) {
                emailTemplate = Settings.getMessage("AR_EMAIL_MESSAGE", appointment.getServiceId());
                subject = Settings.getString("AR_subject");
                // "text/html" is passed as the fallback when AR_EMAIL_TYPE is not set.
                messageType = Settings.getString("AR_EMAIL_TYPE", "text/html");
                content = splicer.replaceAll(emailTemplate);
                subject = splicer.replaceAll(subject);
                try {
                    emailService.sendEmail(emailAddress, subject, content, messageType);
                    return true;
                } catch (Exception ex) {
                    log.error(this.getClass().getName() + " Error while sending Email: " + ex.getMessage());
                }

            } else {
                log.error(this.getClass().getName() + " Can not send email, " + "no customer email address is available.");
            }
        } else {
            log.warn("Failed to send email, service unavailable");
        }
        return false;
    }

    /**
     * Mirrors sendEmail and returns true only when smsService.sendSms returns without throwing. A
     * null service, a null or empty number, or an exception gives false. The SMS template is
     * chosen by the appointment's service ID, and "text/plain" is passed as the fallback message
     * type.
     */
    private boolean sendSMS(SmsService smsService, String phoneNumber, Splicer splicer) {
        String messageType;
        String smsTemplate;
        String message;
        if (smsService != null) {
            if (!(phoneNumber == null || phoneNumber.isEmpty())) {
                messageType = Settings.getString("AR_SMS_TYPE", "text/plain");
                smsTemplate = Settings.getMessage("AR_SMS_MESSAGE", appointment.getServiceId());
                message = splicer.replaceAll(smsTemplate);
                try {
                    smsService.sendSms(phoneNumber, message, messageType, NotificationEventType.APPOINTMENT_REMINDER);
                    return true;
                } catch (Exception ex) {
                    log.error(this.getClass().getName() + " Error while sending SMS: " + ex.getMessage());
                }
            } else {
                log.error(this.getClass().getName() + " Can not send SMS, " + "no customer phone number available.");
            }
        } else {
            log.warn("Failed to send sms, service unavailable");
        }
        return false;
    }
}
