package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 *
 * This entity is used to define an organization specific details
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
 *         &lt;element name="BRN" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="CRN" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="StartDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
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
    "brn",
    "crn",
    "startDate"
})
@XmlRootElement(name = "Organization")
public class Organization {

    // With FIELD access, the annotations on these fields set the XML names, not the getter names,
    // so getBRN and brn may differ in case. Field names must stay equal to the propOrder entries,
    // or building the JAXB context fails.
    @XmlElement(name = "BRN")
    protected String brn;
    @XmlElement(name = "CRN")
    protected String crn;
    // StartDate is marked required and typed dateTime, but the setter accepts null and nothing in
    // this class checks it.
    @XmlElement(name = "StartDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;

    /**
     * Gets the value of the brn property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getBRN() {
        return brn;
    }

    /**
     * Sets the value of the brn property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setBRN(String value) {
        this.brn = value;
    }

    /**
     * Gets the value of the crn property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getCRN() {
        return crn;
    }

    /**
     * Sets the value of the crn property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setCRN(String value) {
        this.crn = value;
    }

    /**
     * Gets the value of the startDate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * Sets the value of the startDate property.
     *
     * @param value allowed object is
     * {@link XMLGregorianCalendar }
     *
     */
    public void setStartDate(XMLGregorianCalendar value) {
        // The caller's calendar object itself is stored, not a copy. XMLGregorianCalendar is
        // mutable, so later changes to it show here.
        this.startDate = value;
    }

}
