package com.raltarel.qp.common.client.validatedtextinput;

/**
 * Use this interface to attach a CellValidator to a ValidatedTextInputCell.
 *
 * @param <T> the query object that this is a validator for.
 */
public interface HasValidator<T> {

    /**
     * Sets a field specific validator for the style of the value in the field based on it's content.
     *
     * @param validator - element specific field validator.
     * @see ValidatedTextInputCell
     */
    void setFieldValidator(CellValidator<T> validator);
}
