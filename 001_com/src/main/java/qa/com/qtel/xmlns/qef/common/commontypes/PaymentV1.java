package qa.com.qtel.xmlns.qef.common.commontypes;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * This entity is used to define a payment (V1)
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
 *         &lt;element name="Mode" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Amount" type="{http://www.w3.org/2001/XMLSchema}decimal"/&gt;
 *         &lt;element name="Instrument" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="TransactionReference" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="PaymentDateTime" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="AuthorizationCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="TransactionID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="TransactionOrigin" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="OriginDetails" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
    "mode",
    "amount",
    "instrument",
    "transactionReference",
    "paymentDateTime",
    "authorizationCode",
    "transactionID",
    "transactionOrigin",
    "originDetails"
})
@XmlRootElement(name = "PaymentV1")
public class PaymentV1 {

    // PaymentV1 has the same element names and order as Payment, but its root element is PaymentV1
    // and PaymentDateTime is a String. The two classes share no type, so moving data between them
    // means copying field by field.
    @XmlElement(name = "Mode", required = true)
    protected String mode;
    // Amount keeps the scale read from the XML, so 10.5 and 10.50 are not equal by equals. Use
    // compareTo to compare values.
    @XmlElement(name = "Amount", required = true)
    protected BigDecimal amount;
    @XmlElement(name = "Instrument")
    protected String instrument;
    @XmlElement(name = "TransactionReference")
    protected String transactionReference;
    // Unlike Payment, PaymentDateTime is kept as raw text with no dateTime parsing. Whatever
    // string is read is written back unchanged.
    @XmlElement(name = "PaymentDateTime", required = true)
    protected String paymentDateTime;
    @XmlElement(name = "AuthorizationCode")
    protected String authorizationCode;
    // TransactionID and TransactionOrigin, like Mode, Amount and PaymentDateTime, are required by
    // the schema. No setter here rejects null.
    @XmlElement(name = "TransactionID", required = true)
    protected String transactionID;
    @XmlElement(name = "TransactionOrigin", required = true)
    protected String transactionOrigin;
    @XmlElement(name = "OriginDetails")
    protected String originDetails;

    /**
     * Gets the value of the mode property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setMode(String value) {
        this.mode = value;
    }

    /**
     * Gets the value of the amount property.
     *
     * @return possible object is
     * {@link BigDecimal }
     *
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     *
     * @param value allowed object is
     * {@link BigDecimal }
     *
     */
    public void setAmount(BigDecimal value) {
        this.amount = value;
    }

    /**
     * Gets the value of the instrument property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getInstrument() {
        return instrument;
    }

    /**
     * Sets the value of the instrument property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setInstrument(String value) {
        this.instrument = value;
    }

    /**
     * Gets the value of the transactionReference property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getTransactionReference() {
        return transactionReference;
    }

    /**
     * Sets the value of the transactionReference property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setTransactionReference(String value) {
        this.transactionReference = value;
    }

    /**
     * Gets the value of the paymentDateTime property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getPaymentDateTime() {
        return paymentDateTime;
    }

    /**
     * Sets the value of the paymentDateTime property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setPaymentDateTime(String value) {
        // Any string is stored here, including one that is not a valid dateTime, since no format
        // is checked.
        this.paymentDateTime = value;
    }

    /**
     * Gets the value of the authorizationCode property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * Sets the value of the authorizationCode property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setAuthorizationCode(String value) {
        this.authorizationCode = value;
    }

    /**
     * Gets the value of the transactionID property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * Sets the value of the transactionID property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setTransactionID(String value) {
        this.transactionID = value;
    }

    /**
     * Gets the value of the transactionOrigin property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getTransactionOrigin() {
        return transactionOrigin;
    }

    /**
     * Sets the value of the transactionOrigin property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setTransactionOrigin(String value) {
        this.transactionOrigin = value;
    }

    /**
     * Gets the value of the originDetails property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getOriginDetails() {
        return originDetails;
    }

    /**
     * Sets the value of the originDetails property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setOriginDetails(String value) {
        this.originDetails = value;
    }

}
