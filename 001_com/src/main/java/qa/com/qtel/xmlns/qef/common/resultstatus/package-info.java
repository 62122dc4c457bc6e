/**
 * Places every element of this package in the ResultStatus namespace, qualifying local elements
 * too.
 */
@XmlSchema(namespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", elementFormDefault = XmlNsForm.QUALIFIED)
package qa.com.qtel.xmlns.qef.common.resultstatus;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
