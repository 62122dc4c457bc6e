/*
 * Declares the SOAP contract for sending one SMS. The service class's getPort call builds a proxy
 * of this interface that marshals an SMSRequest as the message body and returns the RequestAck
 * string. A ResultStatus fault from the service surfaces as QEFFault.
 */
package qa.com.qtel.xmlns.qef.wsdl.infrastructureservices.xinterface.sms;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import qa.com.qtel.xmlns.qef.common.commontypes.ObjectFactory;
import qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.sendsms.SMSRequest;

/**
 * BARE parameter style makes the single parameter the whole body element, with no wrapper element,
 * so the operation must keep exactly one input part.
 */
@WebService(name = "SMSPortType", targetNamespace = "http://xmlns.qtel.com.qa/QEF/WSDL/InfrastructureServices/XInterface/SMS")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // These ObjectFactory registries put the common, result-status and SMS request types into the
    // JAXB context built for this port.
    ObjectFactory.class,
    qa.com.qtel.xmlns.qef.common.resultstatus.ObjectFactory.class,
    qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.ObjectFactory.class,
    qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.sendsms.ObjectFactory.class
})
public interface SMSPortType {


    /**
     * 
     * @param sendSMSRequest
     * @return
     *     returns java.lang.String
     * @throws QEFFault
     */
    @WebMethod(operationName = "SendSMS", action = "/InfrastructureServices/XInterface/SMS/Service/Service.serviceagent/SMSPortTypeEndpoint1/SendSMS")
    @WebResult(name = "RequestAck", targetNamespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", partName = "part1")
    public String sendSMS(
        @WebParam(name = "SMSRequest", targetNamespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS/SendSMS", partName = "part1")
        SMSRequest sendSMSRequest)
        throws QEFFault
    ;

}
