package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.exception.QException;

import java.util.List;

import org.codehaus.enunciate.jaxrs.TypeHint;

/**
 * Global variables keyed by name alone, plus system information. setGlobalVariable takes the name
 * from the variable object, unlike branch variables, which also need a branch id.
 */
public interface SystemDeviceResource extends DeviceResource
{

    /**
     * Retrieves the global variable with the given name.
     */
    GlobalVariable getGlobalVariable( String variableName ) throws QException;

    /**
     * Sets a global variable.
     * 
     * @param variable
     *            The variable to set
     */
    void setGlobalVariable( GlobalVariable variable ) throws QException;

    /**
     * Retrieves all global variables
     * 
     * @return A complete collection of global variables currently available on
     *         the system
     */
    @TypeHint( GlobalVariable.class )
    List<GlobalVariable> getGlobalVariables() throws QException;

    /**
     * Deletes the global variable with the given name
     * 
     * @param variableName
     *            The name of the variable to delete
     */
    void deleteGlobalVariable( String variableName ) throws QException;

    /**
     * Returns system information
     * 
     */
    SystemInformation getSystemInformation() throws QException;

}
