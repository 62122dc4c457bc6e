/*
 * Chooses which ExternalApplication supplies the notification type and recipient for an
 * appointment. It reads the appointment's custom property as a JSON object and takes its appId. It
 * then builds a concierge or generic NotificationApplication subclass with the parsed map, or a
 * DefaultApplication otherwise.
 */
package com.raltarel.qp.notification.integration.sms.externalapps;

import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationsFactory
{
    private static Logger log = LoggerFactory.getLogger(ApplicationsFactory.class);

    public static ExternalApplication getApplication(String messageType,
                                                     AppointmentWrapper appointment)
    {
        String applicationName = "";
        Map<String, String> customDataMap = null;
        ObjectReader reader = new ObjectMapper().reader(Map.class);

        // With no custom property, or JSON that fails to parse, applicationName stays empty and
        // the default application is returned.
        if (appointment.getProperties().containsKey("custom"))
        {
            String customDataJson = appointment.getProperties().get("custom").toString();
            try
            {
                customDataMap = reader.readValue(customDataJson);
                applicationName = customDataMap.get("appId");
            }
            catch (Exception e)
            {
                log.error(e.getMessage());
            }
        }
        if ((applicationName == null) || applicationName.isEmpty())
        {
           log.debug("No external Application is attached with the appointment. Assigning the default");
            return new DefaultApplication(messageType, appointment);
        }
        else if (applicationName.equalsIgnoreCase("concierge"))
        {
            log.debug("Received appointment from " + applicationName);
            return new NotificationConciergeApplication(messageType, appointment, customDataMap);
        }
        else if (applicationName.equalsIgnoreCase("generic"))
        {
            log.debug("Received appointment from " + applicationName);
            return new NotificationGenericApplication(messageType, appointment, customDataMap);
        }

        // Any other appId also falls back to the default application.
        return new DefaultApplication(messageType, appointment);
    }
    
}
