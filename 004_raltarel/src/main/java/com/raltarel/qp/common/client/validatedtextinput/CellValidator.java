package com.raltarel.qp.common.client.validatedtextinput;

import java.util.Map;

/**
 * A Cell Validator is an object that can be used to validate
 * and get error messages for an entire column of values.
 *
 * @param <T> the type of the value in the cell.
 */
public interface CellValidator<T> {
	
    /**
     * Validate an object.
     * @param object the object to be validated.
     */
    public Map<String,String> validate(T object);
}
