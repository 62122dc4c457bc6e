/*
 * Sends a visit-end notification to one customer by SMS, by email, or both, on its own thread. run
 * reads the notificationTicketEndType setting to pick the channel, and each send helper checks its
 * service and contact before it splices a per-service template and sends. The helpers return
 * whether a send went through, which the email-first mode uses to fall back to SMS. Both helpers
 * read the same splicer, which is set up before the thread starts.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLogicTicketEndThread extends Thread {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private SmsService smsService = null;
    /**
     * Either service may be null; each helper checks for null and returns false instead of
     * sending.
     */
    private EmailService emailService = null;
    private int branchId = -1;
    private int queueId = -1;
    private int workstationId = -1;
    private int serviceId = -1;
    private Splicer splicer = null;
    private int customerId = -1;
    private int ticketNumber = -1;
    private String formattedTicketNumber = "";
    private String phoneNumber = "";
    private String email = "";

    protected String inf = null;
    private String event = "VISIT_END_ALERT";
    private String userName = "Customer";

    public ApplicationLogicTicketEndThread(final SmsService _smsService, final EmailService _emailService, final Splicer _splicer, int _branchId, int _queueId,
            int _workstationId, int _serviceId, int _customerId, int _ticketNumber, String _formattedTicketNumber, String phoneNumber, String _email) {
        this.smsService = _smsService;
        this.branchId = _branchId;
        this.queueId = _queueId;
        this.workstationId = _workstationId;
        this.serviceId = _serviceId;
        this.splicer = _splicer;
        this.customerId = _customerId;
        this.ticketNumber = _ticketNumber;
        this.formattedTicketNumber = _formattedTicketNumber;
        this.phoneNumber = phoneNumber;
        this.email = _email;
        this.emailService = _emailService;
    }

    @Override
    public void run() {

        if (log.isDebugEnabled()) {
            log.debug("Processing ticket end event for branch [" + Long.toString(this.branchId) + "] queue [" + Integer.toString(this.queueId) + "] service ["
                    + Integer.toString(this.serviceId) + "] customer [" + Integer.toString(this.customerId) + "]");
        }
        this.inf = "Branch [" + Long.toString(this.branchId) + "] queue [" + Integer.toString(this.queueId) + "] workstation ["
                + Integer.toString(this.workstationId) + "] service [" + Integer.toString(this.serviceId) + "] customer ["
                + Integer.toString(this.customerId) + "]";

        // "3" (SMS only) is used when the setting is missing or empty.
        String type = "3";
        String configuredType = Settings.getString("notificationTicketEndType");

        if (configuredType == null || configuredType.isEmpty()) {
            log.warn("Notification type hasn't specified for visit end. Switching to default sms notification type ");
        } else {
            type = configuredType;
        }
        // 0 sends nothing, 1 tries email and falls back to SMS, 2 is email only, 3 is SMS only, 4
        // sends both. Any other value sends nothing and logs nothing.
        if (type.equals("0")) {
            log.warn("Not sending ticket end. Notification type hasn't specified");
        } else if (type.equals("1")) {
            // sendEmail returns false when there is no email service, the address is empty, or an
            // exception occurs; any of these makes SMS the fallback.
            if (!sendEmail()) {
                sendSMS();
            }
        } else if (type.equals("2")) {
            sendEmail();
        } else if (type.equals("3")) {
            sendSMS();
        } else if (type.equals("4")) {
            // In mode 4 the email is still tried after a failed SMS, because neither return value
            // is checked.
            sendSMS();
            sendEmail();
        }
    }

    /**
     * Send a SMS about the ticket end event. <br>
     * This method will always pick the SMS template to message.<br>
     * 
     * @return true if notification is successfully sent. Otherwise false.
     */
    private boolean sendSMS() {
        if (this.smsService == null) {
            log.warn("Failed to send sms, service unavailable");
            return false;
        }
        // An empty number is only warned about, and the method falls through to return false.
        if (this.phoneNumber == null || this.phoneNumber.isEmpty()) {
            log.warn(this.inf + ", no SMS message sent, validation prevents this");
        } else {
            if (log.isDebugEnabled()) {
                log.debug(this.inf + ", validation passed, sending SMS message to customer");
            }
            try {
                // The template key is TEND together with the service id, so each service can have
                // its own end text.
                String messageSMS = Settings.getMessage("TEND", new Long(this.serviceId));
                messageSMS = this.splicer.replaceAll(messageSMS);

                this.smsService.sendSms(this.phoneNumber, messageSMS, "text/plain", NotificationEventType.VISIT_END);
                return true;
            } catch (Exception e) {
                log.error("Error while sending ticket create sms: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Send an email about the ticket end event.<br>
     * Content type and subject are read from {@link Settings}.<br>
     * 
     * @return true if notification is successfully sent. Otherwise false.
     */
    private boolean sendEmail() {
        if (this.emailService == null) {
            log.warn("Failed to send email, service unavailable");
            return false;
        }
        if (this.email == null || this.email.isEmpty()) {
            log.warn(this.inf + ", no email sent, validation prevents this");
        } else {
            if (log.isDebugEnabled()) {
                log.debug(this.inf + ", validation passed, sending email to customer");
            }
            try {
                // Unlike the SMS path, which always uses text/plain, the email content type comes
                // from settings.
                String contentType = Settings.getString("notificationTicketEndContentType");
                String subject = Settings.getString("notificationTicketEndSubject");
                String messageEmail = Settings.getMessage("TEND_EMAIL", new Long(this.serviceId));

                // The subject is spliced as well as the body, so it can hold placeholders too.
                subject = this.splicer.replaceAll(subject);
                messageEmail = this.splicer.replaceAll(messageEmail);

                this.emailService.sendEmail(this.email, subject, messageEmail, contentType);
                return true;
            } catch (Exception e) {
                log.error("Error while sending ticket create email: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

}
