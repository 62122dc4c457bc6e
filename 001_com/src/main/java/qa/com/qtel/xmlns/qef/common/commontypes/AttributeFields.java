package qa.com.qtel.xmlns.qef.common.commontypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				This element defines the collection of attribute fields.
 * 			
 * 
 * <p>Java class for AttributeFields element declaration.
 * 
 * <pre>
 * &lt;element name="AttributeFields">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;sequence>
 *           &lt;element ref="AttributeField" maxOccurs="unbounded" minOccurs="0"/>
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
    "attributeField"
})
@XmlRootElement(name = "AttributeFields")
public class AttributeFields {

    // With no wrapper annotation, each item is written as a repeated AttributeField child directly
    // under AttributeFields.
    @XmlElement(name = "AttributeField")
    protected List<AttributeField> attributeField;

    /**
     * Gets the value of the attributeField property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attributeField property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttributeField().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AttributeField }
     * 
     * 
     */
    public List<AttributeField> getAttributeField() {
        // Created on first access, so the getter never returns null; an empty list writes no
        // AttributeField elements. Items keep insertion order, which is the order they are
        // written.
        if (attributeField == null) {
            attributeField = new ArrayList<AttributeField>();
        }
        return this.attributeField;
    }

}
