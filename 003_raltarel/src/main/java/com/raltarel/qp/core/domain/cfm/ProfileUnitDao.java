package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

/**
 * Profile units may point at a global unit through their globalUnit field;
 * GlobalUnitJpaDao.isGlobalUnitInUse counts those links.
 */
public interface ProfileUnitDao extends Dao<ProfileUnitJpa> {

    List<ProfileUnitJpa> getAllProfileUnitJpas() throws QException;

    /**
     * Two overloads exist. This one takes only a name, while the three-argument form also narrows
     * by branch profile and unit name.
     */
    ProfileUnitJpa getProfileUnit(String equipmentProfileName) throws QException;

    List<ProfileUnitJpa> getProfileUnitsOfType(Integer equipmentProfileId, UnitType unitType) throws QException;

    List<UnitParameterJpa> getUnitParametersReferencingUnit(Integer unitId);

    /**
     * Find the names of the units that are attached to an equipment profile
     *
     * @param equipmentProfileId to match
     * @param maxRows to return. Use <code>-1</code> to get all rows
     * @return List of unit names
     */
    public List<String> findUnitsForEquipmentProfile(Integer equipmentProfileId, int maxRows) throws QException;

    /**
     * Return the amount of profile unit jpas linked to the equipment profile specified with the equipmentProfileId.
     *
     * @param equipmentProfileId
     * @return
     */
    public int countUnitsForEquipmentProfile(Integer equipmentProfileId) throws QException;
    
    /**
    * Returns a stored profile unit for the specified equipment profile.
    * @param equipmentProfileName
    * @param branchProfileName
    * @param profileUnitName
    * @return 
    */
    ProfileUnitJpa getProfileUnit(String equipmentProfileName,String branchProfileName, String profileUnitName) throws QException;

    /**
     * Returns the stored profile units for equipment profiles where the entity with the specified id is present in any of the unit parameters.
     * @param unitParamEntityId
     * @param unitParamEntityName
     * @return 
     */
    public Map<String, List<String>> getProfileUnitsThatReferenceUnitParameter(Integer unitParamEntityId, String unitParamEntityName) throws QException;

    /**
     * Returns the stored profile units for equipment profiles that use any entity from the specified list in respective unit parameter property of the stored profile units.
     * @param unitParamEntityIds
     * @param unitParamEntityName
     * @return 
     * @throws QException 
     */
    public Map<String, List<String>> getProfileUnitsThatReferenceUnitParameters(List<Integer> unitParamEntityIds, String unitParamEntityName) throws QException;

    /**
     * Returns the same String-to-name-list map shape as the two reference lookups above. The extra
     * id names the equipment profile of the unit being updated.
     */
    public Map<String, List<String>> getProfileUnitsThatReferenceServices(List<Integer> unitParamRemoveServiceIds, Integer equipmentProfileIdOfUpdatedUnit) throws QException;
}
