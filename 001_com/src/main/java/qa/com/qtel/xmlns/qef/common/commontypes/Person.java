package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * This entity is used to define a person specific details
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
 *         &lt;element name="Passport" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="QID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
    "passport",
    "qid"
})
@XmlRootElement(name = "Person")
public class Person {

    // Both elements are optional. Nothing here requires Passport or QID to be present, so a Person
    // can come back with both null.
    @XmlElement(name = "Passport")
    protected String passport;
    // The field qid carries the element QID. With FIELD access, the getQID and setQID names play
    // no part in binding; the field name must match the propOrder entry.
    @XmlElement(name = "QID")
    protected String qid;

    /**
     * Gets the value of the passport property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getPassport() {
        return passport;
    }

    /**
     * Sets the value of the passport property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setPassport(String value) {
        this.passport = value;
    }

    /**
     * Gets the value of the qid property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getQID() {
        return qid;
    }

    /**
     * Sets the value of the qid property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setQID(String value) {
        this.qid = value;
    }

}
