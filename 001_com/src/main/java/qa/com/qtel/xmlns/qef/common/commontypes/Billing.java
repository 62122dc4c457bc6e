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
 * Describes the billing attributes required by consolidated account only.
 * 
 *             Not mandatory.
 * 
 *          
 * 
 * <p>Java class for Billing element declaration.
 * 
 * <pre>
 * &lt;element name="Billing">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;sequence>
 *           &lt;element name="BillPeriodUnits" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="BillPeriodUnitsCount" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *           &lt;element name="BillHandlingCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="BillCycleCode" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *           &lt;element name="HierarchyBilling" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="BillingPref" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="StatementFreq" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *           &lt;element name="LanguageId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="BillingStyle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;/sequence>
 *       &lt;/restriction>
 *     &lt;/complexContent>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "billPeriodUnits",
    "billPeriodUnitsCount",
    "billHandlingCode",
    "billCycleCode",
    "hierarchyBilling",
    "billingPref",
    "statementFreq",
    "languageId",
    "billingStyle"
})
@XmlRootElement(name = "Billing")
public class Billing {

    // All elements are optional; with field access JAXB fills these fields directly and leaves
    // absent ones null.
    @XmlElement(name = "BillPeriodUnits")
    protected String billPeriodUnits;
    // Integer rather than int so an absent BillPeriodUnitsCount stays null instead of reading as
    // 0.
    @XmlElement(name = "BillPeriodUnitsCount")
    protected Integer billPeriodUnitsCount;
    @XmlElement(name = "BillHandlingCode")
    protected String billHandlingCode;
    // Despite its name this holds an xsd:dateTime, not a code string; null when absent.
    @XmlElement(name = "BillCycleCode")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar billCycleCode;
    @XmlElement(name = "HierarchyBilling")
    protected String hierarchyBilling;
    @XmlElement(name = "BillingPref")
    protected String billingPref;
    // Integer so an absent StatementFreq is null; callers must check before unboxing to int.
    @XmlElement(name = "StatementFreq")
    protected Integer statementFreq;
    @XmlElement(name = "LanguageId")
    protected String languageId;
    @XmlElement(name = "BillingStyle")
    protected String billingStyle;

    /**
     * Code (Day/ Week/ Month)
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBillPeriodUnits() {
        return billPeriodUnits;
    }

    /**
     * Sets the value of the billPeriodUnits property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBillPeriodUnits(String value) {
        // The Day/Week/Month codes in the getter comment are not enforced; any string is kept.
        this.billPeriodUnits = value;
    }

    /**
     * Number
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getBillPeriodUnitsCount() {
        // May return null; assigning it to an int throws NullPointerException on unboxing.
        return billPeriodUnitsCount;
    }

    /**
     * Sets the value of the billPeriodUnitsCount property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setBillPeriodUnitsCount(Integer value) {
        // No range check: zero and negative counts are stored as given.
        this.billPeriodUnitsCount = value;
    }

    /**
     * Code (Printed invoice / Online/ Dual)
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBillHandlingCode() {
        return billHandlingCode;
    }

    /**
     * Sets the value of the billHandlingCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBillHandlingCode(String value) {
        // The handling code is free text; the listed options are not checked.
        this.billHandlingCode = value;
    }

    /**
     * Date when the cycle is to be closed;
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getBillCycleCode() {
        return billCycleCode;
    }

    /**
     * Sets the value of the billCycleCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setBillCycleCode(XMLGregorianCalendar value) {
        // Stored without copying; later changes to the passed calendar show up here.
        this.billCycleCode = value;
    }

    /**
     * Gets the value of the hierarchyBilling property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHierarchyBilling() {
        return hierarchyBilling;
    }

    /**
     * Sets the value of the hierarchyBilling property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHierarchyBilling(String value) {
        this.hierarchyBilling = value;
    }

    /**
     * Code (Individual / Combined)
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBillingPref() {
        return billingPref;
    }

    /**
     * Sets the value of the billingPref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBillingPref(String value) {
        // The value is not checked against Individual/Combined.
        this.billingPref = value;
    }

    /**
     * Number
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getStatementFreq() {
        return statementFreq;
    }

    /**
     * Sets the value of the statementFreq property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setStatementFreq(Integer value) {
        // Zero or negative frequencies are accepted unchanged.
        this.statementFreq = value;
    }

    /**
     * Gets the value of the languageId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLanguageId() {
        return languageId;
    }

    /**
     * Sets the value of the languageId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLanguageId(String value) {
        // LanguageId is any string; no language code format is checked.
        this.languageId = value;
    }

    /**
     * Code (Corporate / Retail)
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBillingStyle() {
        return billingStyle;
    }

    /**
     * Sets the value of the billingStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBillingStyle(String value) {
        // Corporate/Retail is not enforced; any string is kept.
        this.billingStyle = value;
    }

}
