/*
 * Local service contract for reading, listing, deleting and setting named global variables; only
 * the single lookup declares QException.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface VariableCentralServiceManager {

    public GlobalVariable getGlobalVariable(String globalVariableName) throws QException;

    public List<GlobalVariable> getGlobalVariables();

    public void deleteGlobalVariable(String globalVariableName);

    public void setGlobalVariable(GlobalVariable connectorGlobalVariable);
}
