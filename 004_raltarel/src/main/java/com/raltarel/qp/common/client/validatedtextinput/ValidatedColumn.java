package com.raltarel.qp.common.client.validatedtextinput;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.cellview.client.Column;

import java.util.HashMap;
import java.util.Map;

/**
 * Decorator of com.google.gwt.user.cellview.client.Column<T, V> adding support for field
 * validation
 *
 * @param <T> the type of data held by the cell
 * @param <V> the type rendered by the cell.
 */
public abstract class ValidatedColumn<T, V> extends Column<T, V> {

    /**
     * Every noValidation validator returns this one shared empty map, so callers must not modify
     * it.
     */
    private static final HashMap<java.lang.String, java.lang.String> noValidationMap = new HashMap<java.lang.String, java.lang.String>();

    public ValidatedColumn(Cell<V> cell) {
        super(cell);
    }

    public ValidatedColumn(final ValidatedTextInputCell<T> cell, final CellValidator<T> validator, Boolean mandatory) {
        super(cell);
        // The Boolean is unboxed here, so it must not be null; mandatory only adds a style.
        if (mandatory) {
            cell.setMandatory();
        }
        cell.setFieldValidator(validator);
    }

    public static CellValidator<?> noValidation() {
        return new CellValidator<Object>() {
            @Override
            public Map<java.lang.String, java.lang.String> validate(Object object) {
                return noValidationMap;
            }
        };
    }
}
