/*
 * Implements global variable access on top of GlobalVariableDao, converting the DAO's domain
 * entities into connector GlobalVariable DTOs of the same simple name. Reads go through the two
 * static converters, while delete and set pass names and values straight to the DAO. The
 * converters copy only the name and value, and being static they need no instance.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.core.domain.connectors.GlobalVariableDao;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class VariableCentralServiceManagerBean  implements VariableCentralServiceManager{

    @EJB
    GlobalVariableDao globalVariableDao;

    @Override
    public GlobalVariable getGlobalVariable(String varName) throws QException {
        // The DAO result goes to the converter unchecked, and the converter calls getName on it,
        // so the entity returned here must be non-null.
        return createGlobalVariable(globalVariableDao.getGlobalVariable(varName));
    }

    @Override
    public List<GlobalVariable> getGlobalVariables() {
        return createGlobalVariables(globalVariableDao.getGlobalVariables());
    }

    @Override
    public void deleteGlobalVariable(String varName) {
        globalVariableDao.deleteGlobalVariable(varName);
    }

    @Override
    public void setGlobalVariable(GlobalVariable globalVariable) {
        // Setting is carried out as an update by name with the new value; the DTO is unpacked into
        // its two fields.
        globalVariableDao.updateGlobalVariable(globalVariable.getName(), globalVariable.getValue());
    }

    /**
     * Convert a {@link com.raltarel.qp.core.domain.connectors.GlobalVariable} to a {@link GlobalVariable}
     * @param fromGlobalVariable {@link com.raltarel.qp.core.domain.connectors.GlobalVariable}
     * @return {@link GlobalVariable}
     */
    public static GlobalVariable createGlobalVariable(com.raltarel.qp.core.domain.connectors.GlobalVariable fromGlobalVariable) {
        GlobalVariable connectorGlobalVariable = new GlobalVariable();
        connectorGlobalVariable.setName(fromGlobalVariable.getName());
        connectorGlobalVariable.setValue(fromGlobalVariable.getValue());
        return connectorGlobalVariable;
    }

    /**
     * Convert a list of {@link com.raltarel.qp.core.domain.connectors.GlobalVariable} entities to a list
     * of {@link GlobalVariable}
     * @param fromGlobalVariables list of {@link com.raltarel.qp.core.domain.connectors.GlobalVariable}
     * @return list of {@link GlobalVariable}
     */
    public static List<GlobalVariable> createGlobalVariables(List<com.raltarel.qp.core.domain.connectors.GlobalVariable> fromGlobalVariables) {
        List<GlobalVariable> connectorGlobalVariables = new ArrayList<>();
        // A null entity list gives an empty list; otherwise each element is converted in order.
        if (fromGlobalVariables != null) {
            for (com.raltarel.qp.core.domain.connectors.GlobalVariable fromGlobalVariable : fromGlobalVariables) {
                connectorGlobalVariables.add(createGlobalVariable(fromGlobalVariable));
            }
        }
        return connectorGlobalVariables;
    }
}
