/*
 * Declares a device resource that reads, sets, lists and deletes system-wide variables by name.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.exception.QException;

import java.util.List;

import org.codehaus.enunciate.jaxrs.TypeHint;

public interface SystemDeviceResource extends DeviceResource {

	public GlobalVariable getGlobalVariable(String name) throws QException;

	public void setGlobalVariable(GlobalVariable variable) throws QException;

	@TypeHint(GlobalVariable.class)
	public List<GlobalVariable> getGlobalVariables() throws QException;
	
	public void deleteGlobalVariable(String name) throws QException;
}
