/*
 * Sends one SMS through a SOAP gateway. The endpoint URL, user and password are read from Settings
 * on every call, a JAX-WS service agent is built against that URL, and the credentials go into the
 * port's request context before sendSMS is called with a single recipient. A malformed endpoint or
 * a QEFFault is logged and the method returns normally, so callers get no failure signal. A null
 * mobile number throws before any of this runs.
 */
package com.raltarel.qp.notification.integration.sms.tibcoSmsGateway;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.sendsms.SMSRequest;
import qa.com.qtel.xmlns.qef.wsdl.infrastructureservices.xinterface.sms.QEFFault;
import qa.com.qtel.xmlns.qef.wsdl.infrastructureservices.xinterface.sms.SMSPortType;
import qa.com.qtel.xmlns.qef.wsdl.infrastructureservices.xinterface.sms.ServiceServiceagent;

public class TibcoSmsGatewayImplementation extends AbstractSmsService {

    private final static Logger log = LoggerFactory.getLogger(TibcoSmsGatewayImplementation.class);

    @Override
    public void sendSms(String _mobileNumber, String message, String contentType, NotificationEventType eventType) {

	// Normalize mobile number
	String mobileNumber = _mobileNumber.replaceAll("\\s", "");
	String endpoint = Settings.getString("TIBCO_endpoint");
	String user = Settings.getString("TIBCO_user");
	String pass = Settings.getString("TIBCO_pw");

	URL url;
	try {
	    // A malformed endpoint is logged and ends the call here, before any agent or request is
	    // built.
	    url = new URL(endpoint);
	} catch (MalformedURLException e) {
	    log.error(e.toString());
	    return;
	}

	try {
	    log.info("Sending SMS message [" + endpoint + "]");
	    if (log.isDebugEnabled()) {
		log.debug("Recipient(s): [" + mobileNumber + "]");
		log.debug("Message: [" + message + "]");
		log.debug("User: [" + user + "]");
		// The password is masked so it never reaches the debug log.
		log.debug("Password: [****]");
	    }

	    ServiceServiceagent agent = new ServiceServiceagent(url);

	    SMSRequest sms = new SMSRequest();
	    sms.setMessage(message);
	    // Sending to only one phone is sufficient for the moment, but maybe you should make use
	    // of multiple receivers at some point...
	    sms.getMSISDN().add(mobileNumber);

	    // The port object is also a BindingProvider; username and password put in its request
	    // context are sent with calls made through this same object.
	    BindingProvider bindingProvider = (BindingProvider) agent.getSMSPortTypeEndpoint1();
	    Map<String, Object> requestContext = bindingProvider.getRequestContext();
	    requestContext.put(BindingProvider.USERNAME_PROPERTY, user);
	    requestContext.put(BindingProvider.PASSWORD_PROPERTY, pass);

	    // The same port object is cast back to SMSPortType, so the sendSMS call uses the
	    // credentials set just above.
	    String res = ((SMSPortType) bindingProvider).sendSMS(sms);
	    if (log.isDebugEnabled()) {
		log.debug("Result: [" + res + "]");
	    }
	} catch (QEFFault e) {
	    // Only QEFFault is caught here; other exceptions from the web-service stack reach the
	    // caller.
	    log.error("Sending SOAP Request to Tibco SMS Gateway failed:");
	    log.error(e.getFaultInfo().getMessage());
	}
    }
}
