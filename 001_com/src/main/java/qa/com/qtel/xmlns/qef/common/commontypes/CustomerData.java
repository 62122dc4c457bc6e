package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps CustomerData with field access. Its three children are all optional, and each is omitted
 * from the output when null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "customerRef",
    "loyaltyMemberID",
    "contactInfo"
})
@XmlRootElement(name = "CustomerData")
public class CustomerData {

    @XmlElement(name = "CustomerRef")
    protected String customerRef;
    @XmlElement(name = "LoyaltyMemberID")
    protected String loyaltyMemberID;
    // ContactInfo has an anonymous type and no root element. It is written only inside
    // CustomerData and cannot be marshalled alone without a JAXBElement wrapper.
    @XmlElement(name = "ContactInfo")
    protected ContactInfo contactInfo;

    /**
     * Gets the value of the customerRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerRef() {
        return customerRef;
    }

    /**
     * Sets the value of the customerRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerRef(String value) {
        this.customerRef = value;
    }

    /**
     * Gets the value of the loyaltyMemberID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLoyaltyMemberID() {
        return loyaltyMemberID;
    }

    /**
     * Sets the value of the loyaltyMemberID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLoyaltyMemberID(String value) {
        this.loyaltyMemberID = value;
    }

    /**
     * Gets the value of the contactInfo property.
     * 
     * @return
     *     possible object is
     *     {@link ContactInfo }
     *     
     */
    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Sets the value of the contactInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContactInfo }
     *     
     */
    public void setContactInfo(ContactInfo value) {
        this.contactInfo = value;
    }


    // Static so JAXB can create it without an enclosing CustomerData instance. It relies on the
    // implicit no-argument constructor, which adding any other constructor would remove.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "prefferedPhoneNum",
        "qid"
    })
    public static class ContactInfo {

        // Both children are marked required, which affects only a schema produced from these
        // classes. Without validation, either may still be null after unmarshalling.
        @XmlElement(name = "PrefferedPhoneNum", required = true)
        protected String prefferedPhoneNum;
        // This QID is independent of the QID on Customer; nothing in these classes links the two.
        @XmlElement(name = "QID", required = true)
        protected String qid;

        /**
         * Gets the value of the prefferedPhoneNum property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPrefferedPhoneNum() {
            return prefferedPhoneNum;
        }

        /**
         * Sets the value of the prefferedPhoneNum property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPrefferedPhoneNum(String value) {
            this.prefferedPhoneNum = value;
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
            this.qid = value;
        }

    }

}
