package com.raltarel.qp.common.client.validatedtextinput;

/**
 * A Validator is an object that can be used to validate and get messages for a single value.
 *
 */
public interface Validator {

    /**
     * Validate an object.
     * @param value the string value to be validated.
     */
    String validate(String value);
}
