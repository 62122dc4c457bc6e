/*
 * EJB local-view contract for managing unit types and the profile units that belong to an
 * equipment profile. Unit types can be looked up by numeric id or by name, created from a template
 * id or from a DTO, and saved in bulk together with a set of ids to remove. Every method declares
 * QException.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface UnitTypeManager {
    List<GlobalUnitDTO> getUnitTypes() throws QException;

    GlobalUnitDTO createUnitType(Integer unitTemplateId) throws QException;

    GlobalUnitDTO createUnitType(GlobalUnitDTO unitType) throws QException;

    GlobalUnitDTO getUnitById(Integer id) throws QException;

    void saveUnitTypes(List<GlobalUnitDTO> unitTypes, Set<Integer> removeUnitTypes) throws QException;

    void deleteUnitType(Integer id) throws QException;

    /**
     * Takes the unit type name, whereas getUnitById takes an Integer id.
     */
    GlobalUnitDTO getUnitType(String unitTypeName) throws QException;
    
    void deleteProfileUnit(Integer profileId, Integer profileUnitId) throws QException;

    List<ProfileUnitDTO> getProfileUnitsOfTypeForProfile(Integer equipmentProfileId, UnitType type) throws QException;

    /**
     * Takes the same profile id and profile unit id pair as deleteProfileUnit.
     */
    void validateCanDeleteProfileUnit(Integer profileId, Integer profileUnitId) throws QException;
}
