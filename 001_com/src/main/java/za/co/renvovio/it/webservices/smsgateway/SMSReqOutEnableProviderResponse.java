/*
 * Holds the single boolean carried by the SMSReqOutEnableProvider SOAP reply, so that JAXB can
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
    "smsReqOutEnableProviderResult"
})
@XmlRootElement(name = "SMSReqOutEnableProviderResponse")
public class SMSReqOutEnableProviderResponse {

    // The explicit name keeps the capitalised wire element; if the element is missing, the field
    // stays false.
    @XmlElement(name = "SMSReqOutEnableProviderResult")
    protected boolean smsReqOutEnableProviderResult;

    /**
     * Gets the value of the smsReqOutEnableProviderResult property.
     * 
     */
    public boolean isSMSReqOutEnableProviderResult() {
        return smsReqOutEnableProviderResult;
    }

    /**
     * Sets the value of the smsReqOutEnableProviderResult property.
     * 
     */
    public void setSMSReqOutEnableProviderResult(boolean value) {
        this.smsReqOutEnableProviderResult = value;
    }

}
