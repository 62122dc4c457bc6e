/*
 * Models one SMS send request as the SMSRequest root element, whose children sit in the SMS
 * namespace while the root takes the SendSMS namespace from package-info. Callers fill it through
 * the setters and the live MSISDN list, then JAXB marshals the fields in propOrder sequence.
 */
package qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.sendsms;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * FIELD access makes JAXB read and write the fields directly, bypassing the getters; propOrder
 * lists field names, not element names, and fixes the order of the child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"msisdn", "message", "shortCode", "deliveryReport", "validityPeriod", "priority", "source", "smsDate", "leadTime"})
@XmlRootElement(name = "SMSRequest")
public class SMSRequest {

    // Null until getMSISDN is first called; each entry becomes one MSISDN element, and
    // required=true marks the element as mandatory in the schema.
    @XmlElement(name = "MSISDN", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", required = true)
    protected List<String> msisdn;
    @XmlElement(name = "Message", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", required = true)
    protected String message;
    @XmlElement(name = "ShortCode", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS")
    protected String shortCode;
    // Stays null unless set; the false default applies only when an empty DeliveryReport element
    // is read, not to a newly built object.
    @XmlElement(name = "DeliveryReport", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", defaultValue = "false")
    protected Boolean deliveryReport;
    // The dateTime schema type makes the calendar go out in dateTime form, with both date and time
    // of day.
    @XmlElement(name = "ValidityPeriod", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validityPeriod;
    @XmlElement(name = "Priority", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS")
    protected Integer priority;
    @XmlElement(name = "Source", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS")
    protected String source;
    @XmlElement(name = "SMSDate", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar smsDate;
    @XmlElement(name = "LeadTime", namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar leadTime;

    public SMSRequest() {
    }

    // Creates the list lazily and returns the live object, since there is no setter: callers add
    // numbers to the returned list. Unmarshalling fills the field directly.
    public List<String> getMSISDN() {
        if (msisdn == null) {
            msisdn = new ArrayList<String>();
        }
        return this.msisdn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String value) {
        this.shortCode = value;
    }

    // Returns the wrapper as stored, so it can be null; unboxing it into a boolean without a check
    // would throw NullPointerException.
    public Boolean isDeliveryReport() {
        return deliveryReport;
    }

    public void setDeliveryReport(Boolean value) {
        this.deliveryReport = value;
    }

    public XMLGregorianCalendar getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(XMLGregorianCalendar value) {
        this.validityPeriod = value;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer value) {
        this.priority = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public XMLGregorianCalendar getSMSDate() {
        return smsDate;
    }

    public void setSMSDate(XMLGregorianCalendar value) {
        this.smsDate = value;
    }

    public XMLGregorianCalendar getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(XMLGregorianCalendar value) {
        this.leadTime = value;
    }
}
