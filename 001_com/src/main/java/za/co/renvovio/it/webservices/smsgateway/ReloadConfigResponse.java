package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element name="ReloadConfigResult" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "reloadConfigResult" })
@XmlRootElement(name = "ReloadConfigResponse")
public class ReloadConfigResponse {

    // The XML element name begins with a capital R and the field does not, and this annotation
    // maps one to the other. propOrder names the field, not the element. A missing element leaves
    // the field at false.
    @XmlElement(name = "ReloadConfigResult")
    protected boolean reloadConfigResult;

    /**
     * Gets the value of the reloadConfigResult property.
     * 
     */
    public boolean isReloadConfigResult() {
        return reloadConfigResult;
    }

    /**
     * Sets the value of the reloadConfigResult property.
     * 
     */
    public void setReloadConfigResult(boolean value) {
        this.reloadConfigResult = value;
    }

}
