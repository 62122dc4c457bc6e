/*
 * Pairs a field name with a value string as one filter entry; both are nullable and settable.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class UnitParamFilterDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String value;

    public UnitParamFilterDTO() {
    }

    /**
     * Sets both strings; the no-argument form leaves them null.
     */
    public UnitParamFilterDTO(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
