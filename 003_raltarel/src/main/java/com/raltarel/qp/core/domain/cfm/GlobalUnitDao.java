package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Persistence operations for global units, the unparented units that profile units can refer to.
 */
public interface GlobalUnitDao extends Dao<GlobalUnitJpa> {

    List<GlobalUnitJpa> getAllGlobalUnits() throws QException;

    /**
     * Exact, case-sensitive name match. The implementation throws QException when no unit has this
     * name.
     */
    GlobalUnitJpa getGlobalUnit(String name) throws QException;

    /**
     * Removes the parameter entity itself and flushes at once.
     */
    void removeParameter(UnitParameterJpa jpaParam);

    /**
     * Checks if there is a unittype with name (case insensitive)
     *
     * @param name
     * @return
     * @throws com.raltarel.qp.exception.QException if a unittype with that name already exists
     */
    boolean unitTypeExists(String name) throws QException;

    /**
     * Checks if a Global Unit is used by any Profile Units
     *
     * @param id of the global unit
     * @return true if there are Profile Units using the global unit
     */
    boolean isGlobalUnitInUse(Integer id);
    
    /**
    * Get the global units where the entity with the specified id and class is present in any of the unit parameters.
    * @param unitParamEntityId
    * @param unitParamEntityName entity class of the unit parameter
    * @return names of global units, <code>null</code> if there are none
    */
    List<String> getGlobalUnitsThatReferenceUnitParameter(Integer unitParamEntityId, String unitParamEntityName) throws QException;
}
