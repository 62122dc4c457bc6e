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
 *         &lt;element name="createTemplateResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "createTemplateResult" })
@XmlRootElement(name = "createTemplateResponse")
public class CreateTemplateResponse {

    // This is a primitive because the schema requires the element. If a reply omits it, the field
    // keeps its default of false, so false alone cannot tell a refusal from a missing value.
    protected boolean createTemplateResult;

    /**
     * Gets the value of the createTemplateResult property.
     * 
     */
    public boolean isCreateTemplateResult() {
        return createTemplateResult;
    }

    /**
     * Sets the value of the createTemplateResult property.
     * 
     */
    public void setCreateTemplateResult(boolean value) {
        this.createTemplateResult = value;
    }

}
