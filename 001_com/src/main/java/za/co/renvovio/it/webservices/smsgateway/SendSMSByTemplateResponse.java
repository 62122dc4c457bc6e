/*
 * Carries the long result of the sendSMSByTemplate SOAP reply for JAXB unmarshalling.
 */
package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists the one child element, and the empty name makes the type anonymous.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sendSMSByTemplateResult"
})
@XmlRootElement(name = "sendSMSByTemplateResponse")
public class SendSMSByTemplateResponse {

    // With no XmlElement annotation, the element name is the field name; if the element is
    // missing, the field stays 0.
    protected long sendSMSByTemplateResult;

    /**
     * Gets the value of the sendSMSByTemplateResult property.
     * 
     */
    public long getSendSMSByTemplateResult() {
        return sendSMSByTemplateResult;
    }

    /**
     * Sets the value of the sendSMSByTemplateResult property.
     * 
     */
    public void setSendSMSByTemplateResult(long value) {
        this.sendSMSByTemplateResult = value;
    }

}
