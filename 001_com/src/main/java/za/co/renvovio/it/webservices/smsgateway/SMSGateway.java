package za.co.renvovio.it.webservices.smsgateway;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The no-argument constructor loads the WSDL from the file URL given here. Use the URL-taking
 * constructors to read the WSDL from somewhere else.
 */
@WebServiceClient(name = "SMSGateway", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", wsdlLocation = "C:\\temp\\smsgateway\\smsgateway.WSDL")
public class SMSGateway extends Service {

    private final static URL SMSGATEWAY_WSDL_LOCATION;
    private final static WebServiceException SMSGATEWAY_EXCEPTION;
    private final static QName SMSGATEWAY_QNAME = new QName(
            "http://webservices.it.renvovio.co.za/smsgateway/2.0/", "SMSGateway");

    static {
        URL url = null;
        WebServiceException e = null;
        // A malformed URL is stored as an exception instead of being thrown, so the class still
        // loads.
        try {
            url = new URL("file:/C:/temp/smsgateway/smsgateway.WSDL");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        SMSGATEWAY_WSDL_LOCATION = url;
        SMSGATEWAY_EXCEPTION = (e);
    }

    /**
     * Throws the stored WebServiceException if the fixed WSDL URL could not be parsed. Passing a
     * URL avoids depending on that file.
     */
    public SMSGateway() {
        super(__getWsdlLocation(), SMSGATEWAY_QNAME);
    }

    public SMSGateway(URL wsdlLocation) {
        super(wsdlLocation, SMSGATEWAY_QNAME);
    }

    public SMSGateway(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return returns SMSGatewaySoap
     */
    @WebEndpoint(name = "SMSGatewaySoap")
    public SMSGatewaySoap getSMSGatewaySoap() {
        // The port QName has to match the SMSGatewaySoap endpoint name in the WSDL for getPort to
        // find it.
        return super.getPort(new QName("http://webservices.it.renvovio.co.za/smsgateway/2.0/", "SMSGatewaySoap"), SMSGatewaySoap.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns SMSGatewaySoap
     */
    @WebEndpoint(name = "SMSGatewaySoap")
    public SMSGatewaySoap getSMSGatewaySoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://webservices.it.renvovio.co.za/smsgateway/2.0/", "SMSGatewaySoap"), SMSGatewaySoap.class, features);
    }

    /**
     * The same stored exception instance is thrown on every call, so its stack trace points at
     * class initialisation, not at the caller.
     */
    private static URL __getWsdlLocation() {
        if (SMSGATEWAY_EXCEPTION != null) {
            throw SMSGATEWAY_EXCEPTION;
        }
        return SMSGATEWAY_WSDL_LOCATION;
    }

}
