/*
 * Picks a validator from the runtime class of the configuration. A JiqlBranchXml gets a new
 * BranchXmlValidator, and anything else, including null, gets a validator that accepts everything.
 */
package com.raltarel.qp.core.xml.qagent.validator;

import com.raltarel.qp.core.xml.XmlUtil.Xml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.exception.QException;

public class JiqlXmlValidatorFactory {

    public static XmlValidator getValidator(Xml xmlConfiguration) {
        if (xmlConfiguration instanceof JiqlBranchXml) {
            return new BranchXmlValidator();
        }
        return getDefaultDummyValidator();
    }

    private static XmlValidator getDefaultDummyValidator() {
        // A new anonymous no-op instance is built on every call.
        return new XmlValidator() {
            @Override
            public void validate(Xml xmlConfiguration) throws QException {
                // do nothing
            }
        };
    }

}
