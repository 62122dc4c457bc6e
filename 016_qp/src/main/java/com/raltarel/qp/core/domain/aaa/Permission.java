package com.raltarel.qp.core.domain.aaa;

/**
 * This entity represents permissions for a module.
 * 
 *
 */
public interface Permission {
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId();
	
	/**
	 * Gets the permission level.
	 *
	 * @return the permissionLevel
	 */
	public Integer getPermissionLevel();
	
	/**
	 * Gets the module.
	 *
	 * @return the module object
	 */
	public ApplicationModule getModule();
}
