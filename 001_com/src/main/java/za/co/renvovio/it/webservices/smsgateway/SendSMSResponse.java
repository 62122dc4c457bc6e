package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sendSMSResult"
})
@XmlRootElement(name = "sendSMSResponse")
public class SendSMSResponse {

    // Primitive long: a missing result element leaves 0, the same as a 0 returned by the server.
    protected long sendSMSResult;

    /**
     * Gets the value of the sendSMSResult property.
     * 
     */
    public long getSendSMSResult() {
        return sendSMSResult;
    }

    /**
     * Sets the value of the sendSMSResult property.
     * 
     */
    public void setSendSMSResult(long value) {
        this.sendSMSResult = value;
    }

}
