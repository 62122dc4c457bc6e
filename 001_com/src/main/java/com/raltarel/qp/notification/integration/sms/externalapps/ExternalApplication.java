/*
 * Gives a common view of what a notification needs: application name, notification type code,
 * email address and phone number, each filled in by a subclass constructor.
 */
package com.raltarel.qp.notification.integration.sms.externalapps;

public abstract class ExternalApplication
{

    protected String applicationName;
    protected String notificationType;
    protected String emailAddress;
    protected String phoneNumber;

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getNotificationType()
    {
        return notificationType;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

}
