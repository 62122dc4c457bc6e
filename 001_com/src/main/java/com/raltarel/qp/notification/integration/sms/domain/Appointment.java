/*
 * Holds one appointment's ids, start time, service, branch and customer names and phone numbers,
 * all set once by the public constructor and then only read. The constructor also derives the date
 * and time strings from the start time and two notification format settings, so those settings
 * must be readable whenever an appointment is built. Equality and hash code rest on the
 * appointment id alone, while the natural ordering rests on start time alone.
 */
package com.raltarel.qp.notification.integration.sms.domain;

import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class Appointment implements Comparable<Appointment>{

    private Long appointmentId;
    private String appointmentExtId;
    private Timestamp startTime;
    private Long serviceId;
    private String serviceName;
    private Long branchId;
    private String branchName;
    private String customerFirstName;
    private String customerLastName;
    private String customerPhoneMobile;
    private String customerPhoneWork;
    private String customerPhoneHome;
    /**
     * Derived once in the constructor from startTime and the notificationDateFormat setting, and
     * with no setter it keeps that value afterwards.
     */
    private String date;
    private String time;

    /**
     * Leaves every field null and can only be called from within this class.
     */
    private Appointment()
    {
    }

    public Long getAppointmentId()
    {
        return appointmentId;
    }

    public String getAppointmentExtId()
    {
        return appointmentExtId;
    }

    public Timestamp getStartTime()
    {
        return startTime;
    }

    public Long getServiceId()
    {
        return serviceId;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public Long getBranchId()
    {
        return branchId;
    }
    
    public String getBranchName()
    {
        return branchName;
    }

    public String getCustomerFirstName()
    {
        return customerFirstName;
    }

    public String getCustomerLastName()
    {
        return customerLastName;
    }

        public String getCustomerPhoneMobile()
    {
        return customerPhoneMobile;
    }

    public String getTime()
    {
        return time;
    }

    public String getDate()
    {
        return date;
    }

    public String getCustomerPhoneWork()
    {
        return customerPhoneWork;
    }

    public String getCustomerPhoneHome()
    {
        return customerPhoneHome;
    }

    /**
     * startTime must not be null, because its milliseconds are read below; a null start time
     * throws NullPointerException during construction.
     */
    public Appointment(Long appointmentId, String appointmentExtId, Timestamp startTime, Long serviceId, String serviceName, Long branchId, String branchName, String customerFirstName, String customerLastName, String customerPhoneMobile, String customerPhoneWork, String customerPhoneHome)
    {
        this.appointmentId = appointmentId;
        this.appointmentExtId = appointmentExtId;
        this.startTime = startTime;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.branchId = branchId;
        this.branchName = branchName;
        this.customerFirstName = customerFirstName;
        this.customerLastName = customerLastName;
        this.customerPhoneMobile = customerPhoneMobile;
        this.customerPhoneWork = customerPhoneWork;
        this.customerPhoneHome = customerPhoneHome;

        // format date/time
        date = C.getFormattedDate(startTime.getTime(),
            Settings.getString("notificationDateFormat"));

        time = C.getFormattedDate(startTime.getTime(),
            Settings.getString("notificationTimeFormat"));
    }

    @Override
    public int hashCode()
    {
        // Only the id feeds the hash, in step with equals: id 5 gives 31 * 1 + 5 = 36, and a null
        // id gives 31.
        final int prime = 31;
        int result = 1;
        result = prime
            * result
            + ((appointmentId == null) ? 0 : appointmentId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass is never equal to an Appointment,
        // even with the same id.
        if (getClass() != obj.getClass())
            return false;
        Appointment other = (Appointment) obj;
        // Two appointments with null ids count as equal; otherwise the ids must be equal by value.
        if (appointmentId == null)
        {
            if (other.appointmentId != null)
                return false;
        }
        else if (!appointmentId.equals(other.appointmentId))
            return false;
        return true;
    }

    public String toString()
    {
        // A new GregorianCalendar takes the default time zone and locale; appointmentId and
        // startTime must both be non-null here.
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(startTime.getTime());

        return appointmentId.toString() + ", " + appointmentExtId + ", "
            + C.getFormattedDate(c, "yyyy.MMM.dd HH:mm:ss z");
    }

    /**
     * Orders by start-time milliseconds only, so different appointments at the same instant
     * compare as 0; it uses < and > rather than subtracting, so no long-to-int overflow can occur.
     */
    public int compareTo(Appointment _a) 
    {
        Appointment a = _a;
        if (startTime.getTime()<a.getStartTime().getTime() )
            return -1;
        else if (startTime.getTime()>a.getStartTime().getTime() )
            return 1;
        else
            return 0;
    }
    

}
