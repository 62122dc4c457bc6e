package com.raltarel.qp.core.domain.aaa;

/**
 * This entity represents user parameters defined in AAA.
 *
 */
public interface UserData {

	/**
	 * Exposes a user parameter's key, validation pattern and view index, each settable.
	 */
	public String getParameterKey();

	public void setParameterKey(String parameterKey);

	public String getValidationPattern();

	public void setValidationPattern(String validationPattern);

	public Integer getViewIndex();

	public void setViewIndex(Integer viewIndex);
	
}
