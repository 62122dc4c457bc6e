/*
 * Local EJB DAO contract for work profiles: listing, counting and naming those of a branch
 * profile, and finding one by a calling rule it holds or by its own name and its branch profile's
 * name.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface WorkProfileDao extends Dao<WorkProfileJpa> {

    List<WorkProfileJpa> getWorkProfilesForBranchProfile(Integer branchProfileId) throws QException;

    List<String> findWorkProfilesForBranchProfile(Integer branchProfileId, int maxResult) throws QException;

    int countWorkProfilesForBranchProfile(Integer branchProfileId) throws QException;

    WorkProfileJpa findWorkProfileByRule(Integer ruleId) throws QException;

    WorkProfileJpa findWorkProfile(String workProfileName, String branchProfileName) throws QException;
}
