/*
 * Checked exception carrying a ResultStatus bean with its message, so the JAX-WS runtime can turn
 * a SOAP fault whose detail is a ResultStatus element into a Java exception, and back again.
 */
package qa.com.qtel.xmlns.qef.wsdl.infrastructureservices.xinterface.sms;

import javax.xml.ws.WebFault;

import qa.com.qtel.xmlns.qef.common.resultstatus.ResultStatus;

@WebFault(name = "ResultStatus", targetNamespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus")
public class QEFFault
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private ResultStatus faultInfo;

    public QEFFault(String message, ResultStatus faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument constructor, but also keeps the underlying cause for the stack
     * trace.
     */
    public QEFFault(String message, ResultStatus faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: qa.com.qtel.xmlns.qef.common.resultstatus.ResultStatus
     */
    public ResultStatus getFaultInfo() {
        return faultInfo;
    }

}
