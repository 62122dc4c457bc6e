package com.raltarel.qp.core.domain.aaa;

import java.util.Set;

/**
 * An application whose configuration parameters can be read and replaced.
 * 
 *
 */

public interface SystemApplication extends Application{

	/**
	 * Gets the the set of application parameters.
	 *
	 * @return the application parameters
	 */
	public Set<ApplicationParameter> getApplicationConfigurationParameters();

	/**
	 * Sets the the set of application parameters.
	 *
	 * @param applicationParameters the application parameters
	 */
	public void setApplicationParameters(Set<ApplicationParameter> applicationParameters);
	
}
