/*
 * JAX-WS client entry point for the SMS service. Its constructors bind a WSDL location and a
 * service QName, and getSMSPortTypeEndpoint1 returns an SMSPortType proxy for the named port. The
 * default WSDL location is a fixed file URL, parsed once when the class loads. If that parse
 * fails, the error is held and thrown only when a constructor that takes no URL runs.
 */
package qa.com.qtel.xmlns.qef.wsdl.infrastructureservices.xinterface.sms;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "Service.serviceagent", targetNamespace = "http://xmlns.qtel.com.qa/QEF/WSDL/InfrastructureServices/XInterface/SMS", wsdlLocation = "file:/C:/Users/exampleuser/AppData/Local/Temp/tempdir1627216376672967750.tmp/SendSMS_1.wsdl")
public class ServiceServiceagent
    extends Service
{

    /**
     * The static block sets exactly one of these two fields: the parsed URL, or the exception that
     * wraps the parse failure.
     */
    private final static URL SERVICESERVICEAGENT_WSDL_LOCATION;
    private final static WebServiceException SERVICESERVICEAGENT_EXCEPTION;
    private final static QName SERVICESERVICEAGENT_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/WSDL/InfrastructureServices/XInterface/SMS", "Service.serviceagent");

    static {
        // Catching here instead of throwing keeps the class loadable, so the URL-taking
        // constructors still work when the fixed URL is bad.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/Users/exampleuser/AppData/Local/Temp/tempdir1627216376672967750.tmp/SendSMS_1.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        SERVICESERVICEAGENT_WSDL_LOCATION = url;
        SERVICESERVICEAGENT_EXCEPTION = e;
    }

    /**
     * Uses the fixed WSDL file and throws the stored WebServiceException if that URL failed to
     * parse.
     */
    public ServiceServiceagent() {
        super(__getWsdlLocation(), SERVICESERVICEAGENT_QNAME);
    }

    public ServiceServiceagent(WebServiceFeature... features) {
        super(__getWsdlLocation(), SERVICESERVICEAGENT_QNAME, features);
    }

    /**
     * Reads the WSDL from the caller's location instead of the fixed file, but keeps the fixed
     * service name.
     */
    public ServiceServiceagent(URL wsdlLocation) {
        super(wsdlLocation, SERVICESERVICEAGENT_QNAME);
    }

    public ServiceServiceagent(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICESERVICEAGENT_QNAME, features);
    }

    /**
     * Takes both the location and the service name from the caller, for a WSDL whose service
     * element has another name.
     */
    public ServiceServiceagent(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public ServiceServiceagent(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns SMSPortType
     */
    @WebEndpoint(name = "SMSPortTypeEndpoint1")
    public SMSPortType getSMSPortTypeEndpoint1() {
        // The port QName must match a port declared in the loaded WSDL.
        return super.getPort(new QName("http://xmlns.qtel.com.qa/QEF/WSDL/InfrastructureServices/XInterface/SMS", "SMSPortTypeEndpoint1"), SMSPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SMSPortType
     */
    @WebEndpoint(name = "SMSPortTypeEndpoint1")
    public SMSPortType getSMSPortTypeEndpoint1(WebServiceFeature... features) {
        return super.getPort(new QName("http://xmlns.qtel.com.qa/QEF/WSDL/InfrastructureServices/XInterface/SMS", "SMSPortTypeEndpoint1"), SMSPortType.class, features);
    }

    private static URL __getWsdlLocation() {
        // Each call on a failed class rethrows the same stored exception instance.
        if (SERVICESERVICEAGENT_EXCEPTION!= null) {
            throw SERVICESERVICEAGENT_EXCEPTION;
        }
        return SERVICESERVICEAGENT_WSDL_LOCATION;
    }

}
