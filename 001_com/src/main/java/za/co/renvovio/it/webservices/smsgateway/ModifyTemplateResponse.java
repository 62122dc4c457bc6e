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
 *         &lt;element name="modifyTemplateResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "modifyTemplateResult" })
@XmlRootElement(name = "modifyTemplateResponse")
public class ModifyTemplateResponse {

    // This is a primitive because the element is required. A missing element reads as false, the
    // same as an explicit false from the service.
    protected boolean modifyTemplateResult;

    /**
     * Gets the value of the modifyTemplateResult property.
     * 
     */
    public boolean isModifyTemplateResult() {
        return modifyTemplateResult;
    }

    /**
     * Sets the value of the modifyTemplateResult property.
     * 
     */
    public void setModifyTemplateResult(boolean value) {
        this.modifyTemplateResult = value;
    }

}
