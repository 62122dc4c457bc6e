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
     * Two overloads exist. This one takes only the profile unit name, while the three-argument form
     * also narrows by branch profile and equipment profile name.
     */
    ProfileUnitJpa getProfileUnit(String profileUnitName) throws QException;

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
    * @param branchProfileName
    * @param equipmentProfileName
    * @param profileUnitName
    * @return 
    */
    ProfileUnitJpa getProfileUnit(String branchProfileName,String equipmentProfileName, String profileUnitName) throws QException;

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
     * id names the operation (branch) profile whose equipment profiles are searched.
     */
    public Map<String, List<String>> getProfileUnitsThatReferenceServices(List<Integer> serviceIds, Integer operationProfileId) throws QException;
}
