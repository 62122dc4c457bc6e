package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * This entity is used to define an attribute to identify customer payment
 * method
 *
 *
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="PaymentName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="EffectiveFrom" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="EffectiveTo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "paymentName",
    "type",
    "effectiveFrom",
    "effectiveTo"
})
@XmlRootElement(name = "PaymentMethod")
public class PaymentMethod {

    // Every element here is optional, so an unmarshalled PaymentMethod can have any or all fields
    // null.
    @XmlElement(name = "PaymentName")
    protected String paymentName;
    // This Type is a local element bound to this field, separate from the global Type element
    // built in ObjectFactory.
    @XmlElement(name = "Type")
    protected String type;
    // EffectiveFrom and EffectiveTo are plain strings. No date format is checked, and nothing
    // checks that EffectiveFrom comes before EffectiveTo.
    @XmlElement(name = "EffectiveFrom")
    protected String effectiveFrom;
    @XmlElement(name = "EffectiveTo")
    protected String effectiveTo;

    /**
     * Gets the value of the paymentName property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getPaymentName() {
        return paymentName;
    }

    /**
     * Sets the value of the paymentName property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setPaymentName(String value) {
        this.paymentName = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the effectiveFrom property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getEffectiveFrom() {
        return effectiveFrom;
    }

    /**
     * Sets the value of the effectiveFrom property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setEffectiveFrom(String value) {
        this.effectiveFrom = value;
    }

    /**
     * Gets the value of the effectiveTo property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getEffectiveTo() {
        return effectiveTo;
    }

    /**
     * Sets the value of the effectiveTo property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setEffectiveTo(String value) {
        this.effectiveTo = value;
    }

}
