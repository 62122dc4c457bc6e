package com.raltarel.qp.core.domain.aaa;

import java.util.Set;

/**
 * This entity represents a module for an application.
 *
 */
public interface ApplicationModule {
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId();

	/**
	 * Gets the application id.
	 *
	 * @return the application id
	 */
	public String getApplicationId();
	
	/**
	 * Checks if is enabled.
	 *
	 * @return the boolean
	 */
	public Boolean isEnabled();
	
	/**
	 * The url where the module main page can be accessed
	 *
	 * @return the url
	 */
	public String getUrl();
	
	/**
	 * To get the index to determine in which order the module must be displayed in its application
	 *
	 * @return the view index to use to sort the modules
	 */
	public Integer getViewIndex();

	/**
	 * Gets the icon url.
	 *
	 * @return the icon url
	 */
	public String getIconUrl();
	 
	 /**
 	 * To get if the module is allowed to run on a branch application 
 	 * 
 	 * @return true if the module is distributable (allowed to run on a branch application)
 	 */	
	 public Boolean isDistributed();
	 
	 /**
 	 * To get the set of permissions 
 	 * 
 	 * @return the permissions
 	 */	
	Set<Permission> getPermissions();

	/**
	 * Returns the minimum privilege level to access the module.
	 * @return The minimum privilege level to access the module
	 */
	Integer getPrivilegeLevel();
	
	/**
	 * Application type selection for filtering purpose.
	 *
	 */
	public enum ApplicationTypeSelection {
		/**
		 * To select any kind of module, distributable and non-distributable.
		 */
		ANY, 
		/**
		 * To select only the modules that are distributable (allowed to run on a branch application)
		 */
		DISTRIBUTABLE,
		/**
		 * To select only the non-distributable modules (not allowed to run on a branch application)
		 */
		NON_DISTRIBUTABLE
	}	
}
