/**
 * Puts every JAXB-mapped element in this package into one XML namespace, qualifying nested
 * elements too.
 */
@XmlSchema(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", elementFormDefault = XmlNsForm.QUALIFIED)
package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
