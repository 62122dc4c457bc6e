/*
 * Holds one parameter's key and value, plus the pattern and index used to check and order it.
 * isValueValid and compareTo are the only logic, and both read just these fields.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A configurable branch parameter. Sorted by view index, then key; a value is valid when it is empty or matches the validation pattern.
 */
public class BranchParameterUI implements IsSerializable, Comparable<BranchParameterUI> {

    private String key;
    private String value;
    private String validationPattern;
    private Integer viewIndex;

    /**
     * A null or empty value, or a missing pattern, counts as valid. String.matches requires the
     * whole value to match, so pattern "[0-9]+" accepts "42" but rejects "42a". A malformed
     * pattern throws PatternSyntaxException.
     */
    public boolean isValueValid() {
        if (value == null || value.isEmpty() || validationPattern == null || validationPattern.isEmpty()) {
            return true;
        }
        return value.matches(validationPattern);
    }

    @Override
    public int compareTo(BranchParameterUI other) {
        // The view index decides the order only when both sides have one and they differ.
        // Otherwise the keys decide, so (null,"b") against (1,"a") puts "a" first. A null key
        // throws NullPointerException.
        if (viewIndex != null && other.getViewIndex() != null && !viewIndex.equals(other.getViewIndex())) {
            return viewIndex.compareTo(other.getViewIndex());
        }
        return key.compareTo(other.getKey());
    }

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
