/*
 * Gives EmailService implementations a default for the sendEmail overload that takes a parameter
 * holder: it throws UnsupportedOperationException unless a subclass overrides it.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.smtp.EmailServiceSmtpImplementation;

public abstract class AbstractEmailService implements EmailService {

    @Override
    public void sendEmail(EmailServiceSmtpImplementation.EmailParamHolder paramHolder) {
        throw new UnsupportedOperationException();
    }
}
