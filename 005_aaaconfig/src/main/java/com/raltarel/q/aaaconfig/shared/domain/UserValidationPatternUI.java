/*
 * Serializable pair of a pattern string and a flag.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The pattern user names must match; isDefault marks the client's own fallback pattern.
 */
public class UserValidationPatternUI implements IsSerializable {

    private String validationPattern;
    /**
     * Primitive, so a new instance has it false until setIsDefault is called.
     */
    private boolean isDefault;

    public String getValidationPattern() {
        return validationPattern;
    }

    public void setValidationPattern(String validationPattern) {
        this.validationPattern = validationPattern;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
