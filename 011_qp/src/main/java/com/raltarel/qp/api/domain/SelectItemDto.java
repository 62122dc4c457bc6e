/*
 * Pairs a display label with a value string, for example ("Open", "OPEN"), both settable after
 * construction.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class SelectItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String value;

    public SelectItemDto() {
    }

    /**
     * Sets both strings at once; the no-argument constructor leaves them null.
     */
    public SelectItemDto(String label, String value) {
        this.label = label;
        this.value = value;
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
