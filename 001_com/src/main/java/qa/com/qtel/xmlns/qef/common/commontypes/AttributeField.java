package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				This element provides a structure to specify an attribute field.
 * 			
 * 
 * <p>Java class for AttributeField element declaration.
 * 
 * <pre>
 * &lt;element name="AttributeField">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;sequence>
 *           &lt;element name="FieldIndex" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *           &lt;element name="FieldValueString" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="FieldValueDtm" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *           &lt;element name="FieldType" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *           &lt;element name="FieldName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="FieldLength" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
    "fieldIndex",
    "fieldValueString",
    "fieldValueDtm",
    "fieldType",
    "fieldName",
    "fieldLength"
})
@XmlRootElement(name = "AttributeField")
public class AttributeField {

    // Primitive int because the schema makes FieldIndex mandatory; a missing element unmarshals as
    // 0, which cannot be told from a real index 0.
    @XmlElement(name = "FieldIndex")
    protected int fieldIndex;
    @XmlElement(name = "FieldValueString")
    protected String fieldValueString;
    // An Integer, unlike the required ints, so null marks an absent FieldValueDtm. The schema
    // types this date value as xs:int, not dateTime.
    @XmlElement(name = "FieldValueDtm")
    protected Integer fieldValueDtm;
    // FieldType is a bare int code; nothing here ties it to which of the two value fields is set.
    @XmlElement(name = "FieldType")
    protected int fieldType;
    @XmlElement(name = "FieldName")
    protected String fieldName;
    // Like FieldIndex, a missing FieldLength reads as 0. It is stored on its own and never checked
    // against the length of fieldValueString.
    @XmlElement(name = "FieldLength")
    protected int fieldLength;

    /**
     * 						index number.
     * 					
     * 
     */
    public int getFieldIndex() {
        return fieldIndex;
    }

    /**
     * Sets the value of the fieldIndex property.
     * 
     */
    public void setFieldIndex(int value) {
        // Any int is accepted, including negatives and duplicates of another field's index.
        this.fieldIndex = value;
    }

    /**
     * 						The value of the field for string types.
     * 					
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldValueString() {
        return fieldValueString;
    }

    /**
     * Sets the value of the fieldValueString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldValueString(String value) {
        // Both value fields may be set at once; neither setter clears the other.
        this.fieldValueString = value;
    }

    /**
     * 						The value of the field for date types.
     * 					
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getFieldValueDtm() {
        return fieldValueDtm;
    }

    /**
     * Sets the value of the fieldValueDtm property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setFieldValueDtm(Integer value) {
        this.fieldValueDtm = value;
    }

    /**
     * 						The type of the field.
     * 					
     * 
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * Sets the value of the fieldType property.
     * 
     */
    public void setFieldType(int value) {
        this.fieldType = value;
    }

    /**
     * 						The name of the field.
     * 					
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * 						The length of the field.
     * 					
     * 
     */
    public int getFieldLength() {
        return fieldLength;
    }

    /**
     * Sets the value of the fieldLength property.
     * 
     */
    public void setFieldLength(int value) {
        this.fieldLength = value;
    }

}
