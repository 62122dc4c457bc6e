package qa.com.qtel.xmlns.qef.common.commontypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps the Customer element with field access, so unmarshalling fills the fields without calling
 * the setters. propOrder fixes the sequence of the 21 child elements on output. Adding a mapped
 * field without listing it here makes the JAXB context fail to initialise.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "customerRefNumber",
    "qid",
    "fullName",
    "firstName",
    "lastName",
    "middleName",
    "thirdName",
    "fourthName",
    "prefix",
    "language",
    "privilegeClubID",
    "electricityNumber",
    "qtelNumber",
    "nearestDP",
    "nearestPhoneNum",
    "isLoyaltyMember",
    "custType",
    "contact",
    "classification",
    "address",
    "account"
})
@XmlRootElement(name = "Customer")
public class Customer {

    // Required only in a schema produced from these classes. Without schema validation, a document
    // missing CustomerRefNumber still unmarshals with this field null, so callers must check it.
    @XmlElement(name = "CustomerRefNumber", required = true)
    protected String customerRefNumber;
    // Field qid maps to the element QID and to getQID/setQID. Field and element differ in case,
    // and only the element name matters to the XML.
    @XmlElement(name = "QID")
    protected String qid;
    // FullName is held alongside the separate name parts, and this class never derives one from
    // the others. Each is set and read on its own.
    @XmlElement(name = "FullName")
    protected String fullName;
    @XmlElement(name = "FirstName")
    protected String firstName;
    @XmlElement(name = "LastName")
    protected String lastName;
    // MiddleName, ThirdName and FourthName are optional and independent; setting a later one does
    // not require the earlier ones.
    @XmlElement(name = "MiddleName")
    protected String middleName;
    @XmlElement(name = "ThirdName")
    protected String thirdName;
    @XmlElement(name = "FourthName")
    protected String fourthName;
    // Prefix and Language are plain strings, and no code list is enforced.
    @XmlElement(name = "Prefix")
    protected String prefix;
    @XmlElement(name = "Language")
    protected String language;
    @XmlElement(name = "PrivilegeClubID")
    protected String privilegeClubID;
    // ElectricityNumber and the three fields after it are free text; no format or length is
    // checked here.
    @XmlElement(name = "ElectricityNumber")
    protected String electricityNumber;
    @XmlElement(name = "QtelNumber")
    protected String qtelNumber;
    @XmlElement(name = "NearestDP")
    protected String nearestDP;
    @XmlElement(name = "NearestPhoneNum")
    protected String nearestPhoneNum;
    // Boolean, so an absent IsLoyaltyMember stays null, meaning unknown rather than false.
    // Unboxing it into a boolean without a null check throws NullPointerException.
    @XmlElement(name = "IsLoyaltyMember")
    protected Boolean isLoyaltyMember;
    // CustType, Contact and Classification are single nested objects, and a null one is omitted on
    // output. Contact here is one element, unlike the repeated Address and Account lists.
    @XmlElement(name = "CustType")
    protected CustType custType;
    @XmlElement(name = "Contact")
    protected Contact contact;
    @XmlElement(name = "Classification")
    protected Classification classification;
    // Repeated Address elements appear as direct siblings with no wrapper. The list stays null
    // until its getter or the unmarshaller creates it.
    @XmlElement(name = "Address")
    protected List<Address> address;
    // Account follows the same repeated-element rule and is written last, after every Address.
    @XmlElement(name = "Account")
    protected List<Account> account;

    /**
     * Gets the value of the customerRefNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerRefNumber() {
        return customerRefNumber;
    }

    /**
     * Sets the value of the customerRefNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerRefNumber(String value) {
        this.customerRefNumber = value;
    }

    /**
     * Gets the value of the qid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQID() {
        return qid;
    }

    /**
     * Sets the value of the qid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQID(String value) {
        // Stored as given, with no trimming or format check.
        this.qid = value;
    }

    /**
     * Gets the value of the fullName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Sets the value of the fullName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFullName(String value) {
        this.fullName = value;
    }

    /**
     * Gets the value of the firstName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Sets the value of the firstName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFirstName(String value) {
        this.firstName = value;
    }

    /**
     * Gets the value of the lastName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets the value of the lastName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLastName(String value) {
        this.lastName = value;
    }

    /**
     * Gets the value of the middleName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMiddleName() {
        return middleName;
    }

    /**
     * Sets the value of the middleName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMiddleName(String value) {
        this.middleName = value;
    }

    /**
     * Gets the value of the thirdName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getThirdName() {
        return thirdName;
    }

    /**
     * Sets the value of the thirdName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setThirdName(String value) {
        this.thirdName = value;
    }

    /**
     * Gets the value of the fourthName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFourthName() {
        return fourthName;
    }

    /**
     * Sets the value of the fourthName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFourthName(String value) {
        this.fourthName = value;
    }

    /**
     * Gets the value of the prefix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Sets the value of the prefix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrefix(String value) {
        this.prefix = value;
    }

    /**
     * Gets the value of the language property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLanguage(String value) {
        this.language = value;
    }

    /**
     * Gets the value of the privilegeClubID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrivilegeClubID() {
        return privilegeClubID;
    }

    /**
     * Sets the value of the privilegeClubID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrivilegeClubID(String value) {
        this.privilegeClubID = value;
    }

    /**
     * Gets the value of the electricityNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getElectricityNumber() {
        return electricityNumber;
    }

    /**
     * Sets the value of the electricityNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setElectricityNumber(String value) {
        this.electricityNumber = value;
    }

    /**
     * Gets the value of the qtelNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQtelNumber() {
        return qtelNumber;
    }

    /**
     * Sets the value of the qtelNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQtelNumber(String value) {
        this.qtelNumber = value;
    }

    /**
     * Gets the value of the nearestDP property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNearestDP() {
        return nearestDP;
    }

    /**
     * Sets the value of the nearestDP property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNearestDP(String value) {
        this.nearestDP = value;
    }

    /**
     * Gets the value of the nearestPhoneNum property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNearestPhoneNum() {
        return nearestPhoneNum;
    }

    /**
     * Sets the value of the nearestPhoneNum property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNearestPhoneNum(String value) {
        this.nearestPhoneNum = value;
    }

    /**
     * Gets the value of the isLoyaltyMember property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsLoyaltyMember() {
        return isLoyaltyMember;
    }

    /**
     * Sets the value of the isLoyaltyMember property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsLoyaltyMember(Boolean value) {
        // Passing null clears the value, so the element is dropped on the next marshal.
        this.isLoyaltyMember = value;
    }

    /**
     * Gets the value of the custType property.
     * 
     * @return
     *     possible object is
     *     {@link CustType }
     *     
     */
    public CustType getCustType() {
        return custType;
    }

    /**
     * Sets the value of the custType property.
     * 
     * @param value
     *     allowed object is
     *     {@link CustType }
     *     
     */
    public void setCustType(CustType value) {
        this.custType = value;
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
        // Stores the reference, not a copy, so later changes to the Contact object show in this
        // customer.
        this.contact = value;
    }

    /**
     * Gets the value of the classification property.
     * 
     * @return
     *     possible object is
     *     {@link Classification }
     *     
     */
    public Classification getClassification() {
        return classification;
    }

    /**
     * Sets the value of the classification property.
     * 
     * @param value
     *     allowed object is
     *     {@link Classification }
     *     
     */
    public void setClassification(Classification value) {
        this.classification = value;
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
        // Created lazily so callers never see null. An empty list produces no Address elements
        // when written, the same as a null one.
        if (address == null) {
            address = new ArrayList<Address>();
        }
        return this.address;
    }

    /**
     * Gets the value of the account property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the account property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAccount().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Account }
     * 
     * 
     */
    public List<Account> getAccount() {
        // Same lazy creation as getAddress; only items added to this returned list are marshalled.
        if (account == null) {
            account = new ArrayList<Account>();
        }
        return this.account;
    }

}
