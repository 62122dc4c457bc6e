package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the field directly, so the getter and setter names, with
 * SMS in capitals, have no effect on the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "smsReqOutSwitchResult"
})
@XmlRootElement(name = "SMSReqOutSwitchResponse")
public class SMSReqOutSwitchResponse {

    // The explicit name is needed because the wire element starts with a capital S and the field
    // does not. A null value means the element was absent.
    @XmlElement(name = "SMSReqOutSwitchResult")
    protected String smsReqOutSwitchResult;

    /**
     * Gets the value of the smsReqOutSwitchResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMSReqOutSwitchResult() {
        return smsReqOutSwitchResult;
    }

    /**
     * Sets the value of the smsReqOutSwitchResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMSReqOutSwitchResult(String value) {
        this.smsReqOutSwitchResult = value;
    }

}
