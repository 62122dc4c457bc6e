/*
 * Serializable transfer object pairing a widget identifier with a list of integer category ids.
 */
package com.raltarel.qp.core.widget.export.domain;

import java.io.Serializable;
import java.util.List;

/**
 * Export form of a widget: its identifier and the surface applications it is assigned to.
 */
public class WidgetExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;

    private List<Integer> categories;

    /**
     * No-argument constructor for frameworks that create the object first and then fill it through
     * the setters.
     */
    public WidgetExport() {
    }

    /**
     * The list is kept as passed, so later changes to it show through getCategories.
     */
    public WidgetExport(String identifier, List<Integer> categories) {
        this.identifier = identifier;
        this.categories = categories;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public void setCategories(List<Integer> categories) {
        this.categories = categories;
    }
}
