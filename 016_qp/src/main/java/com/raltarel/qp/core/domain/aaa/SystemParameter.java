package com.raltarel.qp.core.domain.aaa;

/**
 * The interface System parameter which defines general parameters.
 */
public interface SystemParameter {

	/**
	   * Gets the key of the parameter.
	   * @return the parameter key
	   */
	  public String getId();
	  
	  /**
	   * Gets the value of the parameter.
	   * @return the value
	   */
	  public String getValue();
	  
	 
}
