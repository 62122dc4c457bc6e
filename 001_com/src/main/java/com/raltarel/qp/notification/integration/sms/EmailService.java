/*
 * Contract for sending email, either from an SMTP parameter holder or from recipient, subject,
 * body and content type, optionally with a sender address.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.smtp.EmailServiceSmtpImplementation;

public interface EmailService {
    void sendEmail(EmailServiceSmtpImplementation.EmailParamHolder params);
    void sendEmail(String email, String subject, String message, String type);
    void sendEmail(String email, String subject, String message, String type, String from);
}
