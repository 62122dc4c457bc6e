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
 * Maps the Contact element. With field access JAXB reads and writes the protected fields directly,
 * so any logic added to a setter is bypassed during unmarshalling. propOrder lists the child
 * elements in the order they are written. Moving an entry changes the output sequence, and leaving
 * a mapped field out of the list makes the JAXB context fail to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "contactFullName",
    "lastName",
    "firstName",
    "title",
    "contactNumber",
    "job",
    "mailStop",
    "contactRef",
    "active",
    "communicationType",
    "primary",
    "purpose",
    "preffered",
    "description",
    "bestContactTime",
    "language",
    "emailAddress",
    "emailType",
    "emailFormat",
    "contactStartDate",
    "teleContact"
})
@XmlRootElement(name = "Contact")
public class Contact {

    // The name attribute decides the element name, not the field name, and matching is
    // case-sensitive. Renaming the Java field keeps the XML unchanged. Editing the name attribute
    // breaks both reading and writing of existing documents.
    @XmlElement(name = "ContactFullName")
    protected String contactFullName;
    // Any String field left null is omitted from the output rather than written as an empty
    // element. An empty string, by contrast, produces an empty element.
    @XmlElement(name = "LastName")
    protected String lastName;
    @XmlElement(name = "FirstName")
    protected String firstName;
    @XmlElement(name = "Title")
    protected String title;
    // The contact number is free text; this class checks neither its format nor its length.
    @XmlElement(name = "ContactNumber")
    protected String contactNumber;
    @XmlElement(name = "Job")
    protected String job;
    @XmlElement(name = "MailStop")
    protected String mailStop;
    @XmlElement(name = "ContactRef")
    protected String contactRef;
    // Active, Primary and Preffered are held as text, so whatever the document contains is passed
    // through unchecked. No boolean conversion happens here.
    @XmlElement(name = "Active")
    protected String active;
    @XmlElement(name = "CommunicationType")
    protected String communicationType;
    @XmlElement(name = "Primary")
    protected String primary;
    @XmlElement(name = "Purpose")
    protected String purpose;
    @XmlElement(name = "Preffered")
    protected String preffered;
    @XmlElement(name = "Description")
    protected String description;
    // xs:dateTime maps to XMLGregorianCalendar, which keeps exactly the fields and time zone the
    // document carried. A value without a zone stays zone-less rather than taking the JVM default.
    // An absent element leaves the field null.
    @XmlElement(name = "BestContactTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar bestContactTime;
    // Language is a plain string, and no code list is enforced here.
    @XmlElement(name = "Language")
    protected String language;
    // Email address, type and format are plain strings; nothing here validates the address form.
    @XmlElement(name = "EmailAddress")
    protected String emailAddress;
    @XmlElement(name = "EmailType")
    protected String emailType;
    @XmlElement(name = "EmailFormat")
    protected String emailFormat;
    // Same mapping as BestContactTime. Both are optional, and either may be null after
    // unmarshalling.
    @XmlElement(name = "ContactStartDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar contactStartDate;
    // Each list item is written as its own TeleContact sibling element, with no wrapping element.
    // The list stays null until the getter or the unmarshaller creates it.
    @XmlElement(name = "TeleContact")
    protected List<TeleContact> teleContact;

    /**
     * Gets the value of the contactFullName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContactFullName() {
        return contactFullName;
    }

    /**
     * Sets the value of the contactFullName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContactFullName(String value) {
        this.contactFullName = value;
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
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the contactNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContactNumber() {
        return contactNumber;
    }

    /**
     * Sets the value of the contactNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContactNumber(String value) {
        this.contactNumber = value;
    }

    /**
     * Gets the value of the job property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJob() {
        return job;
    }

    /**
     * Sets the value of the job property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJob(String value) {
        this.job = value;
    }

    /**
     * Gets the value of the mailStop property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMailStop() {
        return mailStop;
    }

    /**
     * Sets the value of the mailStop property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMailStop(String value) {
        this.mailStop = value;
    }

    /**
     * Gets the value of the contactRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContactRef() {
        return contactRef;
    }

    /**
     * Sets the value of the contactRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContactRef(String value) {
        this.contactRef = value;
    }

    /**
     * Gets the value of the active property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setActive(String value) {
        this.active = value;
    }

    /**
     * Gets the value of the communicationType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCommunicationType() {
        return communicationType;
    }

    /**
     * Sets the value of the communicationType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCommunicationType(String value) {
        this.communicationType = value;
    }

    /**
     * Gets the value of the primary property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrimary() {
        return primary;
    }

    /**
     * Sets the value of the primary property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrimary(String value) {
        this.primary = value;
    }

    /**
     * Gets the value of the purpose property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPurpose() {
        return purpose;
    }

    /**
     * Sets the value of the purpose property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPurpose(String value) {
        this.purpose = value;
    }

    /**
     * Gets the value of the preffered property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPreffered() {
        return preffered;
    }

    /**
     * Sets the value of the preffered property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPreffered(String value) {
        this.preffered = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the bestContactTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getBestContactTime() {
        return bestContactTime;
    }

    /**
     * Sets the value of the bestContactTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setBestContactTime(XMLGregorianCalendar value) {
        // The calendar is mutable and stored by reference, so later changes made by the caller
        // show up in this object.
        this.bestContactTime = value;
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
     * Gets the value of the emailAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Sets the value of the emailAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmailAddress(String value) {
        this.emailAddress = value;
    }

    /**
     * Gets the value of the emailType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmailType() {
        return emailType;
    }

    /**
     * Sets the value of the emailType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmailType(String value) {
        this.emailType = value;
    }

    /**
     * Gets the value of the emailFormat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmailFormat() {
        return emailFormat;
    }

    /**
     * Sets the value of the emailFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmailFormat(String value) {
        this.emailFormat = value;
    }

    /**
     * Gets the value of the contactStartDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getContactStartDate() {
        return contactStartDate;
    }

    /**
     * Sets the value of the contactStartDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setContactStartDate(XMLGregorianCalendar value) {
        // Stored by reference like BestContactTime; copy the calendar first if the caller goes on
        // modifying it.
        this.contactStartDate = value;
    }

    /**
     * Gets the value of the teleContact property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the teleContact property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTeleContact().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TeleContact }
     * 
     * 
     */
    public List<TeleContact> getTeleContact() {
        // Created lazily so callers never get null. A list created here but left empty marshals to
        // no TeleContact elements at all, the same as a null list.
        if (teleContact == null) {
            teleContact = new ArrayList<TeleContact>();
        }
        return this.teleContact;
    }

}
