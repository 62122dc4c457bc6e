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
 *         &lt;element name="deleteTemplateResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deleteTemplateResult" })
@XmlRootElement(name = "deleteTemplateResponse")
public class DeleteTemplateResponse {

    // This is a primitive because the element is required. An omitted element also leaves the
    // field at false, so false does not prove that the delete was refused.
    protected boolean deleteTemplateResult;

    /**
     * Gets the value of the deleteTemplateResult property.
     * 
     */
    public boolean isDeleteTemplateResult() {
        return deleteTemplateResult;
    }

    /**
     * Sets the value of the deleteTemplateResult property.
     * 
     */
    public void setDeleteTemplateResult(boolean value) {
        this.deleteTemplateResult = value;
    }

}
