/*
 * Declares branch unit lookups by unit id, by branch and unit name, and reference queries; in
 * BranchUnitJpaDao the reference queries return maps from branch name to unit names, or null when
 * nothing matches.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

public interface BranchUnitDao extends Dao<BranchUnitJpa>  {

    List<BranchUnitJpa> findAllBranchUnits() throws QException;

    void deleteWithoutFlush(BranchUnitJpa branchUnit) throws QException;

    BranchUnitJpa findByUnitId(String prefix, String unitId) throws QException;

    Integer findBranchByUnitId(String prefix, String unitId) throws QException;

    BranchUnitJpa getBranchUnit(String branchName, String branchUnitName) throws QException;

    /**
     * BranchUnitJpaDao implements this single-id form by wrapping the id in a one-element list and
     * calling the list form.
     */
    Map<String, List<String>> getBranchUnitsThatReferenceUnitParameter(Integer entityId, String entityClass) throws QException;

    Map<String, List<String>> getBranchUnitsThatReferenceUnitParameters(List<Integer> entityId, String entityClass) throws QException;

    Map<String, List<String>> getBranchUnitsThatReferenceServices(List<Integer> entityId, Integer operationProfileId) throws QException;
    
}
