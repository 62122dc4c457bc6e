/*
 * Contract for checking a parsed configuration, where failure is signalled by throwing QException.
 */
package com.raltarel.qp.core.xml.qagent.validator;

import com.raltarel.qp.core.xml.XmlUtil.Xml;
import com.raltarel.qp.exception.QException;

public interface XmlValidator {

    void validate(Xml xmlConfiguration) throws QException;

}
