package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Relationship is bound field by field in propOrder order. Every field is an optional String, so a
 * missing element stays null and a null field is left out on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "customerName",
    "customerRefNumber",
    "billToFlag",
    "shipToFlag",
    "active",
    "reciprocalFlag",
    "relationshipType",
    "comments"
})
@XmlRootElement(name = "Relationship")
public class Relationship {

    // CustomerName and CustomerRefNumber are stored independently; nothing here checks that they
    // refer to the same customer.
    @XmlElement(name = "CustomerName")
    protected String customerName;
    @XmlElement(name = "CustomerRefNumber")
    protected String customerRefNumber;
    // BillToFlag, ShipToFlag, Active and ReciprocalFlag are held as raw text rather than booleans.
    // No value is checked or converted, so Y and true are both kept exactly as written, and
    // callers must compare the strings themselves.
    @XmlElement(name = "BillToFlag")
    protected String billToFlag;
    @XmlElement(name = "ShipToFlag")
    protected String shipToFlag;
    @XmlElement(name = "Active")
    protected String active;
    @XmlElement(name = "ReciprocalFlag")
    protected String reciprocalFlag;
    // RelationshipType is free text with no enumeration enforced here.
    @XmlElement(name = "RelationshipType")
    protected String relationshipType;
    @XmlElement(name = "Comments")
    protected String comments;

    /**
     * Gets the value of the customerName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * Sets the value of the customerName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerName(String value) {
        this.customerName = value;
    }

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
     * Gets the value of the billToFlag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBillToFlag() {
        return billToFlag;
    }

    /**
     * Sets the value of the billToFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBillToFlag(String value) {
        this.billToFlag = value;
    }

    /**
     * Gets the value of the shipToFlag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShipToFlag() {
        return shipToFlag;
    }

    /**
     * Sets the value of the shipToFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShipToFlag(String value) {
        this.shipToFlag = value;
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
     * Gets the value of the reciprocalFlag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReciprocalFlag() {
        return reciprocalFlag;
    }

    /**
     * Sets the value of the reciprocalFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReciprocalFlag(String value) {
        this.reciprocalFlag = value;
    }

    /**
     * Gets the value of the relationshipType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelationshipType() {
        return relationshipType;
    }

    /**
     * Sets the value of the relationshipType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelationshipType(String value) {
        this.relationshipType = value;
    }

    /**
     * Gets the value of the comments property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComments() {
        return comments;
    }

    /**
     * Sets the value of the comments property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComments(String value) {
        this.comments = value;
    }

}
