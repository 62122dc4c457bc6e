/**
 * Places every element in this package in the gateway namespace, child elements included.
 */
@XmlSchema(namespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", elementFormDefault = XmlNsForm.QUALIFIED)
package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
