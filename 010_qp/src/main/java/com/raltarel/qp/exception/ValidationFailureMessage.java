/*
 * Records one failed check as a numeric error code, a property name and a message, all fixed at
 * construction. The constructor keeps only the integer from the QExceptionCode, so a null code
 * fails right there with a NullPointerException.
 */
package com.raltarel.qp.exception;

import java.io.Serializable;

/**
 * One failed check of a validation: the property, its error code and the formatted message.
 */
public class ValidationFailureMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain int taken from QExceptionCode.getCode, so the enum constant itself is not kept.
     */
    private int code;
    private String property;
    private String message;

    public ValidationFailureMessage(QExceptionCode code, String property, String message) {
        this.code = code.getCode();
        this.property = property;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getProperty() {
        return property;
    }

    public String getMessage() {
        return message;
    }
}
