/*
 * Holds the single boolean carried by the SMSReqOutDisableProvider SOAP reply, so that JAXB can
 * unmarshal that reply into a Java value.
 */
package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the field directly and bypasses the accessors below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "smsReqOutDisableProviderResult"
})
@XmlRootElement(name = "SMSReqOutDisableProviderResponse")
public class SMSReqOutDisableProviderResponse {

    // The explicit name keeps the capitalised wire element; if the element is missing, the field
    // stays false.
    @XmlElement(name = "SMSReqOutDisableProviderResult")
    protected boolean smsReqOutDisableProviderResult;

    /**
     * Gets the value of the smsReqOutDisableProviderResult property.
     * 
     */
    public boolean isSMSReqOutDisableProviderResult() {
        return smsReqOutDisableProviderResult;
    }

    /**
     * Sets the value of the smsReqOutDisableProviderResult property.
     * 
     */
    public void setSMSReqOutDisableProviderResult(boolean value) {
        this.smsReqOutDisableProviderResult = value;
    }

}
