/*
 * Shared argument checks that subclasses use to refuse a proxied REST request with a QException.
 */
package com.raltarel.qp.core.restproxy;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

/**
 * Checks shared by the handlers of "PROXY" commands, which replay a REST call.
 */
public abstract class BaseRestProxy {

    /**
     * @throws QException E3430 when the path or the method is missing
     */
    protected void validateRequiredParameters(String path, String method) throws QException {
        // A blank value counts as missing because of the trim. The path is checked first, so a
        // request lacking both reports only the path.
        if (path == null || path.trim().isEmpty()) {
            throw new QException(QExceptionCode.E3430, "PATH parameter missing");
        }
        if (method == null || method.trim().isEmpty()) {
            throw new QException(QExceptionCode.E3430, "METHOD parameter missing");
        }
    }

    /**
     * @throws QException E3420 for a method other than GET, POST, PUT and DELETE
     */
    protected void validateHttpMethod(String method) throws QException {
        // The comparison is case sensitive and uses the value untrimmed, so "get", " GET" and null
        // are all refused.
        if (!("GET".equals(method) || "POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {
            throw new QException(QExceptionCode.E3420, method);
        }
    }
}
