/**
 * Puts the SMSRequest root element in the SendSMS namespace, with locally declared elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS/SendSMS", elementFormDefault = XmlNsForm.QUALIFIED)
package qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms.sendsms;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
