package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="listTemplatesResult" type="{http://webservices.it.renvovio.co.za/smsgateway/2.0/}ArrayOfString" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "listTemplatesResult" })
@XmlRootElement(name = "listTemplatesResponse")
public class ListTemplatesResponse {

    // The element is optional, so null means the reply carried no list at all. A present but empty
    // ArrayOfString is a separate case, and callers need to check for both.
    protected ArrayOfString listTemplatesResult;

    /**
     * Gets the value of the listTemplatesResult property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     *     
     */
    public ArrayOfString getListTemplatesResult() {
        return listTemplatesResult;
    }

    /**
     * Sets the value of the listTemplatesResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     *     
     */
    public void setListTemplatesResult(ArrayOfString value) {
        this.listTemplatesResult = value;
    }

}
