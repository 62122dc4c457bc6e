/*
 * A single static check over a name-to-value map that throws on the first bad entry it meets. With
 * several bad entries, the one reported depends on the map's iteration order.
 */
package com.raltarel.qp.api.util;

import java.util.Map;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

/**
 * Checks the parameters a caller adds to a visit event: each needs a name and a value, since the
 * event stores them as name and value pairs. No parameters at all is accepted.
 */
public class VisitEventParameterValidator {

    /**
     * @throws QException E5004 naming the first parameter whose name is blank or whose value is null
     */
    public static void validateParameters(Map<String, String> parameters) throws QException {
        if (parameters == null) {
            return;
        }
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // trim makes a name of only spaces count as blank. The message then says "parameter
            // name", because no usable name is left to report.
            if (parameter.getKey() == null || parameter.getKey().trim().isEmpty()) {
                throw new QException(QExceptionCode.E5004, "parameter name");
            }
            // An empty string value passes; only null is refused.
            if (parameter.getValue() == null) {
                throw new QException(QExceptionCode.E5004, parameter.getKey());
            }
        }
    }
}
