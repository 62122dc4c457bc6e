package com.raltarel.qp.api.cfm;

import java.io.Serializable;
import java.util.Map;

/**
 * Parameter values must be Serializable both when added and when read back through the map, so
 * non-serializable objects cannot be stored.
 */
public interface CfmSession {

	Integer getUserId();

	Integer getWorkProfileId();

	/**
	 * Returns a map of parameters that can be used as context within the
	 * scripting context.
	 * 
	 * @return A map of parameters
	 */
	Map<String, Serializable> getParameterMap();

	/**
	 * Adds a new key-value pair to the internal storage of CFM Session
	 * @param key - storage entry key
	 * @param value - storage entry value
	 */
	void addParameter(String key, Serializable value);
}
