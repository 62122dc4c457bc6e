package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Describes a contact address for SFDC type I.
 * 
 *             Not mandatory.
 * 
 *          
 * 
 * <p>Java class for Address element declaration.
 * 
 * <pre>
 * &lt;element name="Address">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;sequence>
 *           &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element ref="OtherCountry" minOccurs="0"/>
 *           &lt;element ref="QatarFormat" minOccurs="0"/>
 *         &lt;/sequence>
 *       &lt;/restriction>
 *     &lt;/complexContent>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "type",
    "otherCountry",
    "qatarFormat"
})
@XmlRootElement(name = "Address")
public class Address {

    // Field access: JAXB fills these directly and writes them in the order Type, OtherCountry,
    // QatarFormat. All three are optional, so each is null when absent.
    @XmlElement(name = "Type")
    protected String type;
    @XmlElement(name = "OtherCountry")
    protected OtherCountry otherCountry;
    // OtherCountry and QatarFormat are independent fields; nothing here stops both or neither
    // being set.
    @XmlElement(name = "QatarFormat")
    protected QatarFormat qatarFormat;

    /**
     * Type of address. (Billing/ Inst/ Servicing/ Shipping)
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        // Any string is kept; the Billing/Inst/Servicing/Shipping types are not checked.
        this.type = value;
    }

    /**
     * Gets the value of the otherCountry property.
     * 
     * @return
     *     possible object is
     *     {@link OtherCountry }
     *     
     */
    public OtherCountry getOtherCountry() {
        return otherCountry;
    }

    /**
     * Sets the value of the otherCountry property.
     * 
     * @param value
     *     allowed object is
     *     {@link OtherCountry }
     *     
     */
    public void setOtherCountry(OtherCountry value) {
        this.otherCountry = value;
    }

    /**
     * Gets the value of the qatarFormat property.
     * 
     * @return
     *     possible object is
     *     {@link QatarFormat }
     *     
     */
    public QatarFormat getQatarFormat() {
        return qatarFormat;
    }

    /**
     * Sets the value of the qatarFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link QatarFormat }
     *     
     */
    public void setQatarFormat(QatarFormat value) {
        // Stores the object passed in, not a copy, so later changes to it show here.
        this.qatarFormat = value;
    }

}
