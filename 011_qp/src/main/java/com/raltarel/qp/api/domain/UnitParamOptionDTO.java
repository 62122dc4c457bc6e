/*
 * Holds one selectable option as a label and a value, both null until they are set.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class UnitParamOptionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing here enforces that labels or values are unique across a parameter's options.
     */
    private String label;
    private String value;

    public UnitParamOptionDTO() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
