/*
 * Holds one parameter's definition as a value that GWT RPC can serialize: its key, an override
 * flag, a value type, a display position, a default value and a validation string. Instances sort
 * by display position through compareTo.
 */
package com.raltarel.q.administration.shared.domain.param;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ParameterDefinitionUI implements IsSerializable, Comparable<ParameterDefinitionUI> {
	public static enum ValueType {
		STRING,
		INTEGER,
		BOOLEAN,
		PASSWORD,
		OPTION,
		MULTI_OPTION
	}

	private String key;
	private boolean override;
	private ValueType type;
	private int viewIndex;
	private String defaultValue;
	private String validation;

	/**
	 * GWT RPC deserialization needs a no-argument constructor, and the fields stay null, false or
	 * zero until set.
	 */
	public ParameterDefinitionUI() {
	}

	public ParameterDefinitionUI(String key, boolean override, ValueType type, int viewIndex, String defaultValue, String validation) {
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

	public ValueType getType() {
		return type;
	}


	public void setType(ValueType type) {
		this.type = type;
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

	public void setValidation(String validation) {
		this.validation = validation;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public int compareTo(ParameterDefinitionUI that) {
		// Orders by ascending view index: index 3 against 5 gives -2, so 3 sorts first, and equal
		// indexes compare as 0.
		return this.viewIndex - that.getViewIndex();
	}
}
