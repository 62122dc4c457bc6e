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
 * Product is bound field by field, so JAXB reads and writes the fields directly and never calls
 * these getters or setters. Logic added to an accessor will not run during marshalling or
 * unmarshalling. propOrder fixes the order in which elements are written and must list every
 * mapped field by its Java name. Renaming or adding a field without updating it makes JAXB reject
 * the class when the context is built. The empty type name makes this an anonymous type, reachable
 * as the root element Product.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "serviceNumber",
    "productName",
    "productID",
    "contract",
    "productLabel",
    "quantity",
    "fullfillmentDate",
    "startDate",
    "endDate",
    "status",
    "statusReason",
    "productFamilyID",
    "productSequence",
    "parentProductSeq",
    "attribute",
    "billingTariff",
    "bundling",
    "address",
    "eventType"
})
@XmlRootElement(name = "Product")
public class Product {

    // Each element name must match the documents exactly, case included. On unmarshal, an element
    // whose name does not match is skipped and the field stays null.
    @XmlElement(name = "ServiceNumber")
    protected String serviceNumber;
    @XmlElement(name = "ProductName")
    protected String productName;
    @XmlElement(name = "ProductID")
    protected String productID;
    // This is the nested Product.Contract structure, not the String contract field of
    // BillingTariff. The two share the element name Contract but carry different content.
    @XmlElement(name = "Contract")
    protected Product.Contract contract;
    @XmlElement(name = "ProductLabel")
    protected String productLabel;
    // Quantity and the other Integer fields use the wrapper type, so a missing element stays null
    // and a null value leaves the element out on output. Switching to int would read absence as 0
    // and always write the element.
    @XmlElement(name = "Quantity")
    protected Integer quantity;
    // Matching is by exact text, so this element name must stay spelled as it is here. The getter
    // and setter follow the same spelling.
    @XmlElement(name = "FullfillmentDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar fullfillmentDate;
    // StartDate and EndDate are held independently. Nothing here checks that the end falls after
    // the start, and either may be null.
    @XmlElement(name = "StartDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    @XmlElement(name = "EndDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    // Status and StatusReason are free text; no set of allowed values is enforced here.
    @XmlElement(name = "Status")
    protected String status;
    @XmlElement(name = "StatusReason")
    protected String statusReason;
    // ProductFamilyID, ProductSequence and ParentProductSeq are plain numbers. Nothing in this
    // class links a ParentProductSeq to the ProductSequence of another Product.
    @XmlElement(name = "ProductFamilyID")
    protected Integer productFamilyID;
    @XmlElement(name = "ProductSequence")
    protected Integer productSequence;
    @XmlElement(name = "ParentProductSeq")
    protected Integer parentProductSeq;
    // The list is created lazily by getAttribute, so the field may be null until then; read it
    // through the getter. A null field and an empty list both produce no Attribute elements on
    // output. Repeated Attribute elements unmarshal into this list in document order.
    @XmlElement(name = "Attribute")
    protected List<Product.Attribute> attribute;
    // This holds a single optional BillingTariff; when it is null no BillingTariff element is
    // written.
    @XmlElement(name = "BillingTariff")
    protected Product.BillingTariff billingTariff;
    @XmlElement(name = "Bundling")
    protected String bundling;
    // When address is null, no Address element is written.
    @XmlElement(name = "Address")
    protected Address address;
    // Like attribute, this list is created lazily by its getter. Each EventType element becomes
    // one entry, kept in document order.
    @XmlElement(name = "EventType")
    protected List<Product.EventType> eventType;

    /**
     * Gets the value of the serviceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceNumber() {
        return serviceNumber;
    }

    /**
     * Sets the value of the serviceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceNumber(String value) {
        this.serviceNumber = value;
    }

    /**
     * Gets the value of the productName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Sets the value of the productName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductName(String value) {
        this.productName = value;
    }

    /**
     * Gets the value of the productID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductID() {
        return productID;
    }

    /**
     * Sets the value of the productID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductID(String value) {
        this.productID = value;
    }

    /**
     * Gets the value of the contract property.
     * 
     * @return
     *     possible object is
     *     {@link Product.Contract }
     *     
     */
    public Product.Contract getContract() {
        return contract;
    }

    /**
     * Sets the value of the contract property.
     * 
     * @param value
     *     allowed object is
     *     {@link Product.Contract }
     *     
     */
    public void setContract(Product.Contract value) {
        this.contract = value;
    }

    /**
     * Gets the value of the productLabel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductLabel() {
        return productLabel;
    }

    /**
     * Sets the value of the productLabel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductLabel(String value) {
        this.productLabel = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setQuantity(Integer value) {
        this.quantity = value;
    }

    /**
     * Gets the value of the fullfillmentDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getFullfillmentDate() {
        return fullfillmentDate;
    }

    /**
     * Sets the value of the fullfillmentDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setFullfillmentDate(XMLGregorianCalendar value) {
        this.fullfillmentDate = value;
    }

    /**
     * Gets the value of the startDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * Sets the value of the startDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    /**
     * Gets the value of the endDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    /**
     * Sets the value of the endDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

    /**
     * Gets the value of the status property.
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
        this.status = value;
    }

    /**
     * Gets the value of the statusReason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatusReason() {
        return statusReason;
    }

    /**
     * Sets the value of the statusReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatusReason(String value) {
        this.statusReason = value;
    }

    /**
     * Gets the value of the productFamilyID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getProductFamilyID() {
        return productFamilyID;
    }

    /**
     * Sets the value of the productFamilyID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setProductFamilyID(Integer value) {
        this.productFamilyID = value;
    }

    /**
     * Gets the value of the productSequence property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getProductSequence() {
        return productSequence;
    }

    /**
     * Sets the value of the productSequence property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setProductSequence(Integer value) {
        this.productSequence = value;
    }

    /**
     * Gets the value of the parentProductSeq property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getParentProductSeq() {
        return parentProductSeq;
    }

    /**
     * Sets the value of the parentProductSeq property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setParentProductSeq(Integer value) {
        this.parentProductSeq = value;
    }

    /**
     * Gets the value of the attribute property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attribute property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttribute().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Product.Attribute }
     * 
     * 
     */
    public List<Product.Attribute> getAttribute() {
        // Creating the list on first access lets callers add items without a null check. With no
        // setter, callers fill the list through the reference returned here.
        if (attribute == null) {
            // ArrayList keeps insertion order, which becomes the order of the Attribute elements
            // on output. Duplicates are kept and written as separate elements.
            attribute = new ArrayList<Product.Attribute>();
        }
        return this.attribute;
    }

    /**
     * Gets the value of the billingTariff property.
     * 
     * @return
     *     possible object is
     *     {@link Product.BillingTariff }
     *     
     */
    public Product.BillingTariff getBillingTariff() {
        return billingTariff;
    }

    /**
     * Sets the value of the billingTariff property.
     * 
     * @param value
     *     allowed object is
     *     {@link Product.BillingTariff }
     *     
     */
    public void setBillingTariff(Product.BillingTariff value) {
        this.billingTariff = value;
    }

    /**
     * Gets the value of the bundling property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBundling() {
        return bundling;
    }

    /**
     * Sets the value of the bundling property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBundling(String value) {
        this.bundling = value;
    }

    /**
     * Gets the value of the address property.
     * 
     * @return
     *     possible object is
     *     {@link Address }
     *     
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value
     *     allowed object is
     *     {@link Address }
     *     
     */
    public void setAddress(Address value) {
        this.address = value;
    }

    /**
     * Gets the value of the eventType property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the eventType property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEventType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Product.EventType }
     * 
     * 
     */
    public List<Product.EventType> getEventType() {
        // This is the same lazy creation as getAttribute, so the method never returns null.
        if (eventType == null) {
            eventType = new ArrayList<Product.EventType>();
        }
        return this.eventType;
    }


    // Attribute is an anonymous nested type whose fields are bound directly and written in
    // propOrder order. Name is the only element marked required.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "name",
        "value",
        "startDate",
        "oldValue",
        "endDate"
    })
    public static class Attribute {

        // The required flag only shapes the generated schema. JAXB does not reject a null name by
        // itself unless a schema is set for validation, and a null name is left out on output.
        @XmlElement(name = "Name", required = true)
        protected String name;
        @XmlElement(name = "Value")
        protected String value;
        @XmlElement(name = "StartDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar startDate;
        // OldValue sits between StartDate and EndDate in propOrder. A reader that validates
        // against the schema expects this sequence, so keep the order.
        @XmlElement(name = "OldValue")
        protected String oldValue;
        @XmlElement(name = "EndDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar endDate;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the startDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getStartDate() {
            return startDate;
        }

        /**
         * Sets the value of the startDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setStartDate(XMLGregorianCalendar value) {
            this.startDate = value;
        }

        /**
         * Gets the value of the oldValue property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getOldValue() {
            return oldValue;
        }

        /**
         * Sets the value of the oldValue property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setOldValue(String value) {
            this.oldValue = value;
        }

        /**
         * Gets the value of the endDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getEndDate() {
            return endDate;
        }

        /**
         * Sets the value of the endDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setEndDate(XMLGregorianCalendar value) {
            this.endDate = value;
        }

    }


    // BillingTariff requires only Name. TariffID is an Integer, so an absent element stays null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "name",
        "tariffID",
        "contract",
        "tariffDate"
    })
    public static class BillingTariff {

        // The required flag is not checked at runtime without schema validation; a null name is
        // simply not written.
        @XmlElement(name = "Name", required = true)
        protected String name;
        @XmlElement(name = "TariffID")
        protected Integer tariffID;
        // This is a plain String rather than the Product.Contract structure, so the documents
        // carry only text under this Contract element.
        @XmlElement(name = "Contract")
        protected String contract;
        @XmlElement(name = "TariffDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar tariffDate;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the tariffID property.
         * 
         * @return
         *     possible object is
         *     {@link Integer }
         *     
         */
        public Integer getTariffID() {
            return tariffID;
        }

        /**
         * Sets the value of the tariffID property.
         * 
         * @param value
         *     allowed object is
         *     {@link Integer }
         *     
         */
        public void setTariffID(Integer value) {
            this.tariffID = value;
        }

        /**
         * Gets the value of the contract property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getContract() {
            return contract;
        }

        /**
         * Sets the value of the contract property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setContract(String value) {
            this.contract = value;
        }

        /**
         * Gets the value of the tariffDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getTariffDate() {
            return tariffDate;
        }

        /**
         * Sets the value of the tariffDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setTariffDate(XMLGregorianCalendar value) {
            this.tariffDate = value;
        }

    }


    // In Contract, only StartDate is marked required. Id and ProductID are set independently of
    // the enclosing Product's ProductID, and nothing keeps the two in step.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "id",
        "productID",
        "startDate",
        "endDate",
        "term",
        "termUnits",
        "contractRef",
        "name",
        "customerOrderRef",
        "supplierOrderRef",
        "salesPerson",
        "notesTxt"
    })
    public static class Contract {

        @XmlElement(name = "Id")
        protected String id;
        @XmlElement(name = "ProductID")
        protected String productID;
        // The required flag is enforced only when a schema is set on the marshaller or
        // unmarshaller. Otherwise a null start date is just omitted.
        @XmlElement(name = "StartDate", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar startDate;
        @XmlElement(name = "EndDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar endDate;
        // Term is a bare count whose meaning depends on TermUnits, which is free text. No
        // conversion between units happens here.
        @XmlElement(name = "Term")
        protected Integer term;
        @XmlElement(name = "TermUnits")
        protected String termUnits;
        @XmlElement(name = "ContractRef")
        protected String contractRef;
        @XmlElement(name = "Name")
        protected String name;
        @XmlElement(name = "CustomerOrderRef")
        protected String customerOrderRef;
        @XmlElement(name = "SupplierOrderRef")
        protected String supplierOrderRef;
        @XmlElement(name = "SalesPerson")
        protected String salesPerson;
        @XmlElement(name = "NotesTxt")
        protected String notesTxt;

        /**
         * Gets the value of the id property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getId() {
            return id;
        }

        /**
         * Sets the value of the id property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setId(String value) {
            this.id = value;
        }

        /**
         * Gets the value of the productID property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getProductID() {
            return productID;
        }

        /**
         * Sets the value of the productID property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setProductID(String value) {
            this.productID = value;
        }

        /**
         * Gets the value of the startDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getStartDate() {
            return startDate;
        }

        /**
         * Sets the value of the startDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setStartDate(XMLGregorianCalendar value) {
            this.startDate = value;
        }

        /**
         * Gets the value of the endDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getEndDate() {
            return endDate;
        }

        /**
         * Sets the value of the endDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setEndDate(XMLGregorianCalendar value) {
            this.endDate = value;
        }

        /**
         * Gets the value of the term property.
         * 
         * @return
         *     possible object is
         *     {@link Integer }
         *     
         */
        public Integer getTerm() {
            return term;
        }

        /**
         * Sets the value of the term property.
         * 
         * @param value
         *     allowed object is
         *     {@link Integer }
         *     
         */
        public void setTerm(Integer value) {
            this.term = value;
        }

        /**
         * Gets the value of the termUnits property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTermUnits() {
            return termUnits;
        }

        /**
         * Sets the value of the termUnits property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTermUnits(String value) {
            this.termUnits = value;
        }

        /**
         * Gets the value of the contractRef property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getContractRef() {
            return contractRef;
        }

        /**
         * Sets the value of the contractRef property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setContractRef(String value) {
            this.contractRef = value;
        }

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the customerOrderRef property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getCustomerOrderRef() {
            return customerOrderRef;
        }

        /**
         * Sets the value of the customerOrderRef property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setCustomerOrderRef(String value) {
            this.customerOrderRef = value;
        }

        /**
         * Gets the value of the supplierOrderRef property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSupplierOrderRef() {
            return supplierOrderRef;
        }

        /**
         * Sets the value of the supplierOrderRef property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSupplierOrderRef(String value) {
            this.supplierOrderRef = value;
        }

        /**
         * Gets the value of the salesPerson property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSalesPerson() {
            return salesPerson;
        }

        /**
         * Sets the value of the salesPerson property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSalesPerson(String value) {
            this.salesPerson = value;
        }

        /**
         * Gets the value of the notesTxt property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getNotesTxt() {
            return notesTxt;
        }

        /**
         * Sets the value of the notesTxt property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setNotesTxt(String value) {
            this.notesTxt = value;
        }

    }


    // EventType marks Name, RatingTariffName and StartDate as required. These are checked only
    // when schema validation is enabled.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "name",
        "ratingTariffName",
        "startDate",
        "endDate",
        "comptrRatingTariffName",
        "itemisationMny",
        "itemisationOrderId",
        "eventSource"
    })
    public static class EventType {

        @XmlElement(name = "Name", required = true)
        protected String name;
        @XmlElement(name = "RatingTariffName", required = true)
        protected String ratingTariffName;
        @XmlElement(name = "StartDate", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar startDate;
        @XmlElement(name = "EndDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar endDate;
        @XmlElement(name = "ComptrRatingTariffName")
        protected String comptrRatingTariffName;
        // ItemisationMny is kept as text, so no numeric parsing or rounding happens as the value
        // passes through.
        @XmlElement(name = "ItemisationMny")
        protected String itemisationMny;
        @XmlElement(name = "ItemisationOrderId")
        protected String itemisationOrderId;
        // This list is created lazily by getEventSource and may be null until then. Repeated
        // EventSource elements unmarshal into it in document order.
        @XmlElement(name = "EventSource")
        protected List<Product.EventType.EventSource> eventSource;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the ratingTariffName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getRatingTariffName() {
            return ratingTariffName;
        }

        /**
         * Sets the value of the ratingTariffName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRatingTariffName(String value) {
            this.ratingTariffName = value;
        }

        /**
         * Gets the value of the startDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getStartDate() {
            return startDate;
        }

        /**
         * Sets the value of the startDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setStartDate(XMLGregorianCalendar value) {
            this.startDate = value;
        }

        /**
         * Gets the value of the endDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getEndDate() {
            return endDate;
        }

        /**
         * Sets the value of the endDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setEndDate(XMLGregorianCalendar value) {
            this.endDate = value;
        }

        /**
         * Gets the value of the comptrRatingTariffName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getComptrRatingTariffName() {
            return comptrRatingTariffName;
        }

        /**
         * Sets the value of the comptrRatingTariffName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setComptrRatingTariffName(String value) {
            this.comptrRatingTariffName = value;
        }

        /**
         * Gets the value of the itemisationMny property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getItemisationMny() {
            return itemisationMny;
        }

        /**
         * Sets the value of the itemisationMny property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setItemisationMny(String value) {
            this.itemisationMny = value;
        }

        /**
         * Gets the value of the itemisationOrderId property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getItemisationOrderId() {
            return itemisationOrderId;
        }

        /**
         * Sets the value of the itemisationOrderId property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setItemisationOrderId(String value) {
            this.itemisationOrderId = value;
        }

        /**
         * Gets the value of the eventSource property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the eventSource property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getEventSource().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Product.EventType.EventSource }
         * 
         * 
         */
        public List<Product.EventType.EventSource> getEventSource() {
            // Lazy creation means callers never see null and can add sources directly to the
            // returned list.
            if (eventSource == null) {
                eventSource = new ArrayList<Product.EventType.EventSource>();
            }
            return this.eventSource;
        }


        // EventSource marks Source, StartDate and Label as required. Its fields are written in
        // propOrder order.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "source",
            "startDate",
            "endDate",
            "label",
            "text",
            "creditLimit",
            "comptrRatingTariffId",
            "copyGuidingRules"
        })
        public static class EventSource {

            @XmlElement(name = "Source", required = true)
            protected String source;
            @XmlElement(name = "StartDate", required = true)
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar startDate;
            @XmlElement(name = "EndDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar endDate;
            @XmlElement(name = "Label", required = true)
            protected String label;
            @XmlElement(name = "Text")
            protected String text;
            // CreditLimit is held as a String, so the text passes through unchanged. For example,
            // 0100.50 stays 0100.50 and is not turned into 100.5.
            @XmlElement(name = "CreditLimit")
            protected String creditLimit;
            @XmlElement(name = "ComptrRatingTariffId")
            protected String comptrRatingTariffId;
            // This is a primitive boolean. An absent element leaves it false, and it is always
            // written on output, as false if never set, so a receiver cannot tell absent from
            // false. Input accepts the xs:boolean forms true, false, 1 and 0.
            @XmlElement(name = "CopyGuidingRules")
            protected boolean copyGuidingRules;

            /**
             * Gets the value of the source property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getSource() {
                return source;
            }

            /**
             * Sets the value of the source property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setSource(String value) {
                this.source = value;
            }

            /**
             * Gets the value of the startDate property.
             * 
             * @return
             *     possible object is
             *     {@link XMLGregorianCalendar }
             *     
             */
            public XMLGregorianCalendar getStartDate() {
                return startDate;
            }

            /**
             * Sets the value of the startDate property.
             * 
             * @param value
             *     allowed object is
             *     {@link XMLGregorianCalendar }
             *     
             */
            public void setStartDate(XMLGregorianCalendar value) {
                this.startDate = value;
            }

            /**
             * Gets the value of the endDate property.
             * 
             * @return
             *     possible object is
             *     {@link XMLGregorianCalendar }
             *     
             */
            public XMLGregorianCalendar getEndDate() {
                return endDate;
            }

            /**
             * Sets the value of the endDate property.
             * 
             * @param value
             *     allowed object is
             *     {@link XMLGregorianCalendar }
             *     
             */
            public void setEndDate(XMLGregorianCalendar value) {
                this.endDate = value;
            }

            /**
             * Gets the value of the label property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getLabel() {
                return label;
            }

            /**
             * Sets the value of the label property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setLabel(String value) {
                this.label = value;
            }

            /**
             * Gets the value of the text property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getText() {
                return text;
            }

            /**
             * Sets the value of the text property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setText(String value) {
                this.text = value;
            }

            /**
             * Gets the value of the creditLimit property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getCreditLimit() {
                return creditLimit;
            }

            /**
             * Sets the value of the creditLimit property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setCreditLimit(String value) {
                this.creditLimit = value;
            }

            /**
             * Gets the value of the comptrRatingTariffId property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getComptrRatingTariffId() {
                return comptrRatingTariffId;
            }

            /**
             * Sets the value of the comptrRatingTariffId property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setComptrRatingTariffId(String value) {
                this.comptrRatingTariffId = value;
            }

            /**
             * Gets the value of the copyGuidingRules property.
             * 
             */
            public boolean isCopyGuidingRules() {
                // The is-prefix follows bean naming for a primitive boolean. JAXB itself uses the
                // field.
                return copyGuidingRules;
            }

            /**
             * Sets the value of the copyGuidingRules property.
             * 
             */
            public void setCopyGuidingRules(boolean value) {
                this.copyGuidingRules = value;
            }

        }

    }

}
