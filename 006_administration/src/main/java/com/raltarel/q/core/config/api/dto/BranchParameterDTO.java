/*
 * Serializable carrier for one branch parameter: key, value, validation pattern and view position,
 * each set through its own setter.
 */
package com.raltarel.q.core.config.api.dto;

import java.io.Serializable;

/**
 * A branch parameter: its key, the value assigned for a branch, the pattern values must match and its place in the view.
 */
public class BranchParameterDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
    /**
     * Only stored here; no method in this class checks value against the pattern.
     */
    private String validationPattern;
    /**
     * An Integer, so an unset position is null rather than 0.
     */
    private Integer viewIndex;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValidationPattern() {
        return validationPattern;
    }

    public void setValidationPattern(String validationPattern) {
        this.validationPattern = validationPattern;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }
}
