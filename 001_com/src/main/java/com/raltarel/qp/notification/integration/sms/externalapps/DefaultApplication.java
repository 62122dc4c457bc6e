/*
 * Picks a notification type and contact details from configuration when no external application is
 * named. The message type decides which settings are read. AC settings are the default, and
 * AR_type or APP_CANCEL_type (ignoring case) switch to their own type and phone-field settings.
 * The phone-field setting then chooses which of the appointment's phone numbers is used, while the
 * email always comes from the appointment.
 */
package com.raltarel.qp.notification.integration.sms.externalapps;

import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

public class DefaultApplication extends ExternalApplication
{
    public DefaultApplication(String messageType, AppointmentWrapper appointment)
    {
        // An empty name marks the default application.
        applicationName = "";

        notificationType = Settings.getString("AC_type").trim();
        if (messageType.equalsIgnoreCase("AR_type"))
        {
            notificationType = Settings.getString("AR_type").trim();
        }
        if (messageType.equalsIgnoreCase("APP_CANCEL_type"))
        {
            notificationType = Settings.getString("APP_CANCEL_type").trim();
        }
        setEmailPhone(messageType, appointment);
    }

    private void setEmailPhone(String _messageType, AppointmentWrapper _appointment)
    {
        String phoneNumber = "";
        String emailAddress = "";
        String phoneNumberToUse = Settings.getString("AC_phoneField");

        // Example: for AR_type with AR_phoneField set to phone_work, the work phone is used; any
        // setting value other than phone_home, phone_work or phone_mobile falls through to the
        // custom phone.
        if (_messageType.equalsIgnoreCase("AR_type"))
        {
            phoneNumberToUse = Settings.getString("AR_phoneField");
        }
        if (_messageType.equalsIgnoreCase("APP_CANCEL_type"))
        {
            phoneNumberToUse = Settings.getString("APP_CANCEL_phoneField");
        }
        if (phoneNumberToUse.trim().equals("phone_home"))
        {
            phoneNumber = _appointment.getCustomerPhoneHome();
        }
        else if (phoneNumberToUse.trim().equals("phone_work"))
        {
            phoneNumber = _appointment.getCustomerPhoneWork();
        }
        else if (phoneNumberToUse.trim().equals("phone_mobile"))
        {
            phoneNumber = _appointment.getCustomerPhoneMobile();
        }
        else
        {
            phoneNumber = _appointment.getCustomerPhoneCustom();
        }

        emailAddress = _appointment.getCustomerEmail();

        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
    }
}
