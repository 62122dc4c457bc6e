package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named type without XmlRootElement, so it appears only as the content of an element declared
 * elsewhere. Marshalling it alone needs a JAXBElement wrapper. The XmlValue field carries the
 * element's text, while the other six fields become attributes. A class with an XmlValue field may
 * not also map child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FinancialInfo", propOrder = {
    "value"
})
public class FinancialInfo {

    // Listed alone in propOrder because attributes have no defined order in XML. A null value
    // writes the element with its attributes and no text.
    @XmlValue
    protected String value;
    // Each attribute is optional and is dropped from the output when its field is null. Attribute
    // names are case-sensitive and must match the document exactly.
    @XmlAttribute(name = "PaymentCC4")
    protected String paymentCC4;
    @XmlAttribute(name = "PaymentCC6")
    protected String paymentCC6;
    @XmlAttribute(name = "PaymentLoc")
    protected String paymentLoc;
    @XmlAttribute(name = "PaymentMethod")
    protected String paymentMethod;
    // Field stan maps to the attribute STAN and to getSTAN/setSTAN; only the attribute name
    // matters to the XML.
    @XmlAttribute(name = "STAN")
    protected String stan;
    @XmlAttribute(name = "TerminalId")
    protected String terminalId;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the paymentCC4 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaymentCC4() {
        return paymentCC4;
    }

    /**
     * Sets the value of the paymentCC4 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaymentCC4(String value) {
        this.paymentCC4 = value;
    }

    /**
     * Gets the value of the paymentCC6 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaymentCC6() {
        return paymentCC6;
    }

    /**
     * Sets the value of the paymentCC6 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaymentCC6(String value) {
        this.paymentCC6 = value;
    }

    /**
     * Gets the value of the paymentLoc property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaymentLoc() {
        return paymentLoc;
    }

    /**
     * Sets the value of the paymentLoc property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaymentLoc(String value) {
        this.paymentLoc = value;
    }

    /**
     * Gets the value of the paymentMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Sets the value of the paymentMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaymentMethod(String value) {
        this.paymentMethod = value;
    }

    /**
     * Gets the value of the stan property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSTAN() {
        return stan;
    }

    /**
     * Sets the value of the stan property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSTAN(String value) {
        this.stan = value;
    }

    /**
     * Gets the value of the terminalId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Sets the value of the terminalId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTerminalId(String value) {
        this.terminalId = value;
    }

}
