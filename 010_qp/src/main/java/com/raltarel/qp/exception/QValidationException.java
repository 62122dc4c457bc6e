package com.raltarel.qp.exception;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects several property errors under a single E5000 exception.
 */
public class QValidationException extends QException {

    private List<ValidationFailureMessage> errors;

    public QValidationException() {
        super(QExceptionCode.E5000);
        errors = new ArrayList<ValidationFailureMessage>();
    }

    /**
     * Add an error to the validation exception.
     *
     * @param property an identifier describing the property that failed
     * @param code the exception code as defined in {@link QExceptionCode}
     * @param parameters the parameters used to format the error message
     * @return the QValidationException instance with new error added.
     */
    public QValidationException addError(String property, QExceptionCode code, Object... parameters) {
        // Each error message is formatted immediately. Any formatting failure is ignored, and the
        // raw pattern is kept.
        String errorMessage = code.getMessage();
        try {
            if (parameters != null) {
                errorMessage = MessageFormat.format(errorMessage, parameters);
            }
        } catch (Throwable t) {
        }
        ValidationFailureMessage message = new ValidationFailureMessage(code, property, errorMessage);
        errors.add(message);
        return this;
    }

    public List<ValidationFailureMessage> getErrors() {
        // Returns the live list, so changes made by callers affect this exception.
        return errors;
    }
}
