package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Global variables are system wide and addressed by name.
 */
public interface SystemConnector {
	/**
	 * Return the system global variable with the given name
	 * @param name
	 * @return the global variable
	 * @throws QException
	 */
	public GlobalVariable getGlobalVariable(String name) throws QException;

	/**
	 * Takes the whole GlobalVariable, while the getter takes only its name.
	 */
	public void setGlobalVariable(GlobalVariable globalVariable) throws QException;
	
	/**
	 * Return the system global variables
	 * @return the global variables
	 * @throws QException
	 */	
	public List<GlobalVariable> getGlobalVariables() throws QException;
	
	/**
	 * Deletes a global variable.
	 * 
	 * @param variableName The name of the variable to delete.
	 * @throws QException if the variable cannot be deleted
	 */
	public void deleteGlobalVariable(String variableName) throws QException;
	
	/**
	 * Gets system information
	 * 
	 * @return the system information
	 */
	public SystemInformation getSystemInformation() throws QException;
}
