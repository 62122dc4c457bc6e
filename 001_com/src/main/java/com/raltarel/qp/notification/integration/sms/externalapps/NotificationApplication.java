/*
 * Builds notification details from the custom data that an external application attached to an
 * appointment. The constructor reads appId as the application name and turns the notification type
 * name into a numeric code. It takes the phone number and email from the map when those keys are
 * present and leaves them empty otherwise. For the SMS or email codes it also looks up the
 * matching message templates and subject, with AR_type templates replacing the AC ones.
 */
package com.raltarel.qp.notification.integration.sms.externalapps;

import com.raltarel.qp.notification.integration.sms.util.Constants;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationApplication extends ExternalApplication
{
    /**
     * The logger is named after the runtime class, so subclasses log under their own names.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * customDataMap must not be null. Without the notification type key the type is left empty, as
     * for an unknown name.
     */
    public NotificationApplication(String messageType, AppointmentWrapper appointment, Map<String, String> customDataMap)
    {
        applicationName = customDataMap.get("appId");
        String phoneNumber = "";
        String emailAddress = "";
        String notificationName = customDataMap.get(Constants.NOTIFICATION_TYPE);

        // Maps names to codes: none is 0, email 2, sms 3, both 4. Any other name, or none, leaves
        // notificationType empty, which the senders take as no type and send nothing.
        switch (notificationName == null ? "" : notificationName)
        {
        case "none":
            notificationType = "0";
            break;

        case "email":
            notificationType = "2";
            break;

        case "sms":
            notificationType = "3";
            break;

        case "both":
            notificationType = "4";
            break;

        default:
            notificationType = "";
            break;
        }

        // Empty templates are only logged.
        String type = getNotificationType();
        // Example: with code 3 and a phoneNumber key, the AC SMS template for the service is
        // looked up, or the AR one for AR_type; code 2 skips this lookup but still keeps the
        // number.
        if (customDataMap.containsKey("phoneNumber"))
        {
            phoneNumber = customDataMap.get("phoneNumber");
            if (type.equals("3") || type.equals("4"))
            {
                String text = Settings.getMessage("AC_SMS_MESSAGE", appointment.getServiceId());
                if (messageType.equalsIgnoreCase("AR_type"))
                {
                    text = Settings.getMessage("AR_SMS_MESSAGE", appointment.getServiceId());
                }
                if (text.isEmpty())
                {
                    log.error("Can't send sms confirmation. Confirmation sms is empty");
                }
            }

        }
        // Codes 2 and 4 check the email template and subject, so for code 4 both this check and
        // the SMS check run.
        if (customDataMap.containsKey("email"))
        {
            emailAddress = customDataMap.get("email");
            if (type.equals("2") || type.equals("4"))
            {
                String msg = Settings.getMessage("AC_EMAIL_MESSAGE", appointment.getServiceId());
                String sub = Settings.getString("AC_subject");
                if (messageType.equalsIgnoreCase("AR_type"))
                {
                    msg = Settings.getMessage("AR_EMAIL_MESSAGE", appointment.getServiceId());
                    sub = Settings.getString(("AR_subject"));
                }
                if(msg.isEmpty() || sub.isEmpty()){
                     log.error("Can't send email confirmation. Confirmation subject or message is empty");
                }
            }

        }
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;

    }
}
