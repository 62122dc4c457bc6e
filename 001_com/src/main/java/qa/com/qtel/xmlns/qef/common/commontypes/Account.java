package qa.com.qtel.xmlns.qef.common.commontypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 * Account definition.
 * 
 *             This type is to bring the account related attributes required for SFDC customer account and consolidated account.
 * 
 *          
 * 
 * <p>Java class for Account complex type.
 * 
 * 
 * <pre>
 * &lt;complexType name="Account">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AccountNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AccountName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ServiceType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CreationDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="CustomerClass" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ClassificationType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="CreditClassification" minOccurs="0"/>
 *         &lt;element ref="Billing" minOccurs="0"/>
 *         &lt;element ref="BankAccount" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="PaymentMethod" minOccurs="0"/>
 *         &lt;element ref="Contact" minOccurs="0"/>
 *         &lt;element ref="Address" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="Relationship" minOccurs="0"/>
 *         &lt;element ref="Product" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "accountNumber",
    "status",
    "accountName",
    "serviceType",
    "creationDate",
    "customerClass",
    "classificationType",
    "creditClassification",
    "billing",
    "bankAccount",
    "paymentMethod",
    "contact",
    "address",
    "relationship",
    "product"
})
@XmlRootElement(name = "Account")
public class Account {

    // JAXB uses field access, so marshalling reads these fields directly and skips the getters and
    // setters. Elements are written in propOrder order, so renaming a field means renaming its
    // propOrder entry too. AccountNumber is the only element marked required, but without schema
    // validation an absent element still unmarshals to null.
    @XmlElement(name = "AccountNumber", required = true)
    protected String accountNumber;
    @XmlElement(name = "Status")
    protected String status;
    @XmlElement(name = "AccountName")
    protected String accountName;
    @XmlElement(name = "ServiceType")
    protected String serviceType;
    // Kept as XMLGregorianCalendar to match xsd:dateTime; null when the element is absent.
    @XmlElement(name = "CreationDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "CustomerClass")
    protected String customerClass;
    @XmlElement(name = "ClassificationType")
    protected String classificationType;
    // Single nested elements such as CreditClassification, Billing, PaymentMethod, Contact and
    // Relationship are null when absent, not empty objects.
    @XmlElement(name = "CreditClassification")
    protected CreditClassification creditClassification;
    @XmlElement(name = "Billing")
    protected Billing billing;
    // Null until getBankAccount() is first called or a BankAccount element is read; use the getter
    // rather than this field.
    @XmlElement(name = "BankAccount")
    protected List<BankAccount> bankAccount;
    @XmlElement(name = "PaymentMethod")
    protected PaymentMethod paymentMethod;
    @XmlElement(name = "Contact")
    protected Contact contact;
    // Same lazy rule as bankAccount: null here until the getter or JAXB creates the list.
    @XmlElement(name = "Address")
    protected List<Address> address;
    @XmlElement(name = "Relationship")
    protected Relationship relationship;
    // Same lazy rule: call getProduct() so the list exists before adding to it.
    @XmlElement(name = "Product")
    protected List<Product> product;

    /**
     * [Identifier[AC]; [Number of Char [1..30]
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccountNumber() {
        // The 1..30 character rule in the comment above is not enforced; the stored value,
        // possibly null, is returned as is.
        return accountNumber;
    }

    /**
     * Sets the value of the accountNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccountNumber(String value) {
        // No null or length check; an empty or over-long number is stored and marshalled
        // unchanged.
        this.accountNumber = value;
    }

    /**
     * Code determines whether an Account is Active or Suspended etc. 
     * Not mandatory.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        // Status is free text; the Active/Suspended codes are not checked.
        this.status = value;
    }

    /**
     * Alphanumeric; Not mandatory.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Sets the value of the accountName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccountName(String value) {
        this.accountName = value;
    }

    /**
     * Code determine whether a service is Pre-paid or Post-Paid. (Home only)
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceType() {
        return serviceType;
    }

    /**
     * Sets the value of the serviceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceType(String value) {
        // Any string is kept; the Pre-paid/Post-Paid distinction is not validated here.
        this.serviceType = value;
    }

    /**
     * Date created for Account record;
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreationDate(XMLGregorianCalendar value) {
        // The calendar is stored without copying, so later changes to the passed object show up
        // here.
        this.creationDate = value;
    }

    /**
     * This attribute is specific to SFDC. Code determines whether an Account is a Customer/ Prospect, Wholesole or Operator. Not mandatory.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerClass() {
        return customerClass;
    }

    /**
     * Sets the value of the customerClass property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerClass(String value) {
        // CustomerClass codes are not checked against the listed values.
        this.customerClass = value;
    }

    /**
     * This attribute is specific to SFDC. Code determines whether an Account is a Resident/ Govt/ Business etc. Not mandatory.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassificationType() {
        return classificationType;
    }

    /**
     * Sets the value of the classificationType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassificationType(String value) {
        // ClassificationType codes are not checked either.
        this.classificationType = value;
    }

    /**
     * Gets the value of the creditClassification property.
     * 
     * @return
     *     possible object is
     *     {@link CreditClassification }
     *     
     */
    public CreditClassification getCreditClassification() {
        return creditClassification;
    }

    /**
     * Sets the value of the creditClassification property.
     * 
     * @param value
     *     allowed object is
     *     {@link CreditClassification }
     *     
     */
    public void setCreditClassification(CreditClassification value) {
        this.creditClassification = value;
    }

    /**
     * Gets the value of the billing property.
     * 
     * @return
     *     possible object is
     *     {@link Billing }
     *     
     */
    public Billing getBilling() {
        return billing;
    }

    /**
     * Sets the value of the billing property.
     * 
     * @param value
     *     allowed object is
     *     {@link Billing }
     *     
     */
    public void setBilling(Billing value) {
        this.billing = value;
    }

    /**
     * Gets the value of the bankAccount property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bankAccount property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBankAccount().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BankAccount }
     * 
     * 
     */
    public List<BankAccount> getBankAccount() {
        // Created on first call, so this never returns null; an empty list marshals to no
        // BankAccount elements.
        if (bankAccount == null) {
            bankAccount = new ArrayList<BankAccount>();
        }
        return this.bankAccount;
    }

    /**
     * Gets the value of the paymentMethod property.
     * 
     * @return
     *     possible object is
     *     {@link PaymentMethod }
     *     
     */
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Sets the value of the paymentMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link PaymentMethod }
     *     
     */
    public void setPaymentMethod(PaymentMethod value) {
        this.paymentMethod = value;
    }

    /**
     * Gets the value of the contact property.
     * 
     * @return
     *     possible object is
     *     {@link Contact }
     *     
     */
    public Contact getContact() {
        return contact;
    }

    /**
     * Sets the value of the contact property.
     * 
     * @param value
     *     allowed object is
     *     {@link Contact }
     *     
     */
    public void setContact(Contact value) {
        this.contact = value;
    }

    /**
     * Gets the value of the address property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the address property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAddress().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Address }
     * 
     * 
     */
    public List<Address> getAddress() {
        // Lazily created like bankAccount; the list keeps insertion order, which becomes the order
        // of the Address elements.
        if (address == null) {
            address = new ArrayList<Address>();
        }
        return this.address;
    }

    /**
     * Gets the value of the relationship property.
     * 
     * @return
     *     possible object is
     *     {@link Relationship }
     *     
     */
    public Relationship getRelationship() {
        return relationship;
    }

    /**
     * Sets the value of the relationship property.
     * 
     * @param value
     *     allowed object is
     *     {@link Relationship }
     *     
     */
    public void setRelationship(Relationship value) {
        this.relationship = value;
    }

    /**
     * Gets the value of the product property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the product property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProduct().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Product }
     * 
     * 
     */
    public List<Product> getProduct() {
        // Never null after this point; adding to this list is the only way to fill it, as there is
        // no setter.
        if (product == null) {
            product = new ArrayList<Product>();
        }
        return this.product;
    }

}
