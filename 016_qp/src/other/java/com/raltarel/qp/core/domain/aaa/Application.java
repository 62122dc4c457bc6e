package com.raltarel.qp.core.domain.aaa;

import java.util.Set;

/**
 * This entity represents a QPort application.
 * 
 *
 */
public interface Application {
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId();
	
	/**
	 * Checks if is enabled.
	 *
	 * @return the boolean
	 */
	public Boolean isEnabled();
	
	/**
	 * Checks if is distributed.
	 *
	 * @return the boolean
	 */
	public Boolean isDistributed();
	
	/**
	 * To return if this application runs in the context of a branch (or a BO site).
	 *
	 * @return true if the application must have a unit and the selected unit must be a branch
	 */
	public Boolean isBranchApplication();
	
	/**
	 * The url where the application main page can be accessed 
	 *
	 * @return the url
	 */
	public String getUrl();

	/**
	 * To get the index to determine the order to display the navigation bar.
	 *
	 * @return the view index
	 */
	public Integer getViewIndex();

	/**
	 * Gets the icon url.
	 *
	 * @return the icon url
	 */
	public String getIconUrl();

	/**
	 * Defines the version of the jar file
	 *
	 * @return the version
	 */
	public Integer getVersion();
	

	/**
	 * Gets the the set of application modules.
	 *
	 * @return the application modules
	 */
	public Set<ApplicationModule> getApplicationModules();

	/**
	 * Gets the the set of application parameters.
	 *
	 * @return the application parameters
	 */
	public Set<SystemParameter> getApplicationParameters();

}
