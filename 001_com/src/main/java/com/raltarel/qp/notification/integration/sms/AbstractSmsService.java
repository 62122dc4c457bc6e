/*
 * Gives SmsService implementations a default for each of the five overloads that take a
 * provider-specific parameter holder (HTTP, SMTP, Beepsend, Twilio and the Raltarel SMS holder).
 * Each default throws UnsupportedOperationException, so a subclass overrides only the variant its
 * provider uses. Calling a variant that was not overridden fails at runtime, not at compile time.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.beepsend.SmsServiceBeepsendImplementation;
import com.raltarel.qp.notification.integration.sms.http.SmsServiceHttpImplementation;
import com.raltarel.qp.notification.integration.sms.qmaticsms.SmsServiceRaltarelSMSImplementation;
import com.raltarel.qp.notification.integration.sms.smtp.SmsServiceSmtpImplementation;
import com.raltarel.qp.notification.integration.sms.twilio.SmsServiceTwilioImplementation;

public abstract class AbstractSmsService implements SmsService{

    @Override
    public void sendSms(SmsServiceHttpImplementation.SmsHttpParamHolder paramHolder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendSmtpSms(SmsServiceSmtpImplementation.SmsSmtpParamHolder paramHolder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendBeepSendSms(SmsServiceBeepsendImplementation.BeepsendParamHolder  paramHolder){
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendTwilioSms(SmsServiceTwilioImplementation.TwilioParamHolder  paramHolder){
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendRaltarelSms(SmsServiceRaltarelSMSImplementation.RaltarelSMSParamHolder  paramHolder){
        throw new UnsupportedOperationException();
    }

}
