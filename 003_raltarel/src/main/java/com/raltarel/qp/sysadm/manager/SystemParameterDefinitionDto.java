/*
 * Holds one system parameter definition: key, override flag, value type, view index, default value
 * and validation text, all copied from the constructor arguments.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;

public class SystemParameterDefinitionDto {

    /**
     * There are no setters, so values are fixed at construction. Null is accepted for every
     * reference field.
     */
    private String key;
    private boolean override;
    /**
     * Uses the ValueType enum nested in SystemParameterDefinitionJpa.
     */
    private SystemParameterDefinitionJpa.ValueType type;
    private int viewIndex;
    private String defaultValue;
    private String validation;

    public SystemParameterDefinitionDto(String key, boolean override, SystemParameterDefinitionJpa.ValueType type, int viewIndex, String defaultValue, String validation) {
	this.key = key;
	this.override = override;
	this.type = type;
	this.viewIndex = viewIndex;
	this.defaultValue = defaultValue;
	this.validation = validation;

    }

    public String getKey() {
	return key;
    }

    public boolean isOverride() {
	return override;
    }

    public SystemParameterDefinitionJpa.ValueType getType() {
	return type;
    }

    public int getViewIndex() {
	return viewIndex;
    }

    public String getDefaultValue() {
	return defaultValue;
    }

    public String getValidation() {
	return validation;
    }
}
