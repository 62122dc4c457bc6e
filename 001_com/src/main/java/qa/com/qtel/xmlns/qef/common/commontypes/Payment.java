package qa.com.qtel.xmlns.qef.common.commontypes;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 *
 * This entity is used to define a payment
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
 *         &lt;element name="PaymentDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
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
@XmlRootElement(name = "Payment")
public class Payment {

    // propOrder fixes the element order Mode, Amount, Instrument, TransactionReference,
    // PaymentDateTime, AuthorizationCode, TransactionID, TransactionOrigin, OriginDetails.
    // Renaming a field without updating propOrder breaks context creation.
    @XmlElement(name = "Mode", required = true)
    protected String mode;
    // Amount keeps the scale read from the XML. For example, 10.5 and 10.50 give BigDecimals where
    // equals is false but compareTo returns 0, so compare amounts with compareTo.
    @XmlElement(name = "Amount", required = true)
    protected BigDecimal amount;
    @XmlElement(name = "Instrument")
    protected String instrument;
    @XmlElement(name = "TransactionReference")
    protected String transactionReference;
    // @XmlSchemaType fixes the schema type as dateTime instead of leaving JAXB to choose one from
    // whichever calendar fields are set.
    @XmlElement(name = "PaymentDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar paymentDateTime;
    @XmlElement(name = "AuthorizationCode")
    protected String authorizationCode;
    // Mode, Amount, PaymentDateTime, TransactionID and TransactionOrigin are required by the
    // schema. The setters still take null, so completeness is left to the caller.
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
        // The given instance is stored as is. BigDecimal cannot change, so sharing it has no side
        // effect.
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
     * {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getPaymentDateTime() {
        return paymentDateTime;
    }

    /**
     * Sets the value of the paymentDateTime property.
     *
     * @param value allowed object is
     * {@link XMLGregorianCalendar }
     *
     */
    public void setPaymentDateTime(XMLGregorianCalendar value) {
        // The caller's calendar is stored itself. Because it is mutable, changes made to it
        // afterwards show in this payment.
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
