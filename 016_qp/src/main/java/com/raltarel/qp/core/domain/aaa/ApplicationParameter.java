package com.raltarel.qp.core.domain.aaa;

/**
 * This entity represents application wide parameters defined in AAA.
 * It extends {@link ConfigurationParameter}.
 *
 */

public interface ApplicationParameter extends ConfigurationParameter {
	/**
	 * Gets the application this parameter belongs to.
	 * @return the application this parameter is defined for
	 */
	public Application getApplication();
}
