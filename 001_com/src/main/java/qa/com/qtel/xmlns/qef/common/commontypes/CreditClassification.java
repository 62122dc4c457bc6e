package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * All four values are plain strings, so no number, currency or flag format is checked when reading
 * or writing. Callers must parse them themselves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "accountCurrency",
    "creditLimit",
    "writenOff",
    "creditControlFlag"
})
@XmlRootElement(name = "CreditClassification")
public class CreditClassification {

    @XmlElement(name = "AccountCurrency")
    protected String accountCurrency;
    // CreditLimit stays text. A value such as "1500.00" keeps its trailing zeros, but a
    // non-numeric value is accepted just as readily.
    @XmlElement(name = "CreditLimit")
    protected String creditLimit;
    // The element name must stay exactly WritenOff to match the documents this class reads and
    // writes.
    @XmlElement(name = "WritenOff")
    protected String writenOff;
    // Null fields are left out of the output, so an unset flag sends no element rather than an
    // empty one.
    @XmlElement(name = "CreditControlFlag")
    protected String creditControlFlag;

    /**
     * Gets the value of the accountCurrency property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccountCurrency() {
        return accountCurrency;
    }

    /**
     * Sets the value of the accountCurrency property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccountCurrency(String value) {
        this.accountCurrency = value;
    }

    /**
     * Gets the value of the creditLimit property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreditLimit() {
        return creditLimit;
    }

    /**
     * Sets the value of the creditLimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreditLimit(String value) {
        this.creditLimit = value;
    }

    /**
     * Gets the value of the writenOff property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWritenOff() {
        return writenOff;
    }

    /**
     * Sets the value of the writenOff property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWritenOff(String value) {
        this.writenOff = value;
    }

    /**
     * Gets the value of the creditControlFlag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreditControlFlag() {
        return creditControlFlag;
    }

    /**
     * Sets the value of the creditControlFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreditControlFlag(String value) {
        this.creditControlFlag = value;
    }

}
