/*
 * Local DAO contract for links between surface applications and branches, adding a by-branch
 * lookup and reverse lookups from surface ids.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface SurfaceToBranchDao extends Dao<SurfaceToBranchJpa> {

    public List<SurfaceToBranchJpa> findByBranch(Integer branchId) throws QException;

    public List<String> getQAgentIdsWhereSurfacesAreUsed(List<Integer> surfaceIds) throws QException;

    public List<Integer> getBranchIdsWhereSurfacesAreUsed(List<Integer> surfaceIds) throws QException;
}
