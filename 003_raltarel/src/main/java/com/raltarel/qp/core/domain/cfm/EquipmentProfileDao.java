package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Lookups for equipment profiles. Persistence errors in the implementation come back as
 * QException.
 */
public interface EquipmentProfileDao extends Dao<EquipmentProfileJpa> {


    /**
     * Returns equipment profiles for branch profile 
     * 
     * @param branchProfileId
     * @return
     */
    List<EquipmentProfileJpa> findForBranchProfile(Integer branchProfileId) throws QException;

    /**
     * Return the equipment profile with a certain name.
     *
     * @param name
     * @return EquipmentProfile
     */
    EquipmentProfileJpa getEquipmentProfile(String name) throws QException;
    
    /**
     *  Returns the branches linked to an equipment profile
     * 
     * @param equipmentProfileId
     * @return 
     */
    List<BranchJpa> getBranchesForEquipmentProfile(Integer equipmentProfileId) throws QException;
    
     /**
     * Return the equipment profile with a certain name within a branch profile.
     *
     * @param branchProfileName
     * @param equipmentProfileName
     * @return EquipmentProfile
     */
    EquipmentProfileJpa getEquipmentProfile(String branchProfileName,String equipmentProfileName) throws QException;
}
