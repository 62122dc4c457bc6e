/*
 * Lets JAXB create SMSRequest; no JAXBElement wrappers are needed since that class is a root
 * element.
 */
package qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.sendsms;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    public SMSRequest createSMSRequest() {
        return new SMSRequest();
    }
}
