/*
 * Local EJB contract for the equipment profiles of a branch profile: listing them in full or small
 * form, fetching, saving with unit ids, creating, deleting, and adding a unit to a profile.
 * BranchProfileManagerBean calls deleteEquipmentProfile for each equipment profile when it deletes
 * a branch profile.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface EquipmentProfileManager {

    List<EquipmentProfileDto> getEquipmentProfiles(Integer branchProfileId) throws QException;

    List<EquipmentProfileDto> getSmallEquipmentProfiles(Integer branchProfileId) throws QException;

    EquipmentProfileDto saveEquipmentProfile(EquipmentProfileDto equipmentProfile, Integer branchProfileId, List<Integer> unitIds) throws QException;

    EquipmentProfileDto createEquipmentProfile(Integer branchProfileId, EquipmentProfileDto equipmentProfile)
            throws QException;

    EquipmentProfileDto getEquipmentProfile(Integer equipmentProfileId) throws QException;

    void deleteEquipmentProfile(Integer equipmentProfileId) throws QException;

    ProfileUnitDTO addEquipmentProfileUnit(Integer operationProfileId, Integer equipmentProfileId, ProfileUnitDTO unit)
            throws QException;
}
