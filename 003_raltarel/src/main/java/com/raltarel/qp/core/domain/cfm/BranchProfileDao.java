/*
 * Contract for reading and checking branch profiles, on top of the generic Dao for
 * BranchProfileJpa. It offers lookups by name and by id, and checks whether a name is already
 * taken, including a new name for an existing profile. It also checks whether a profile is still
 * referenced by branches or surfaces, and lists the service groups and work profiles it uses.
 * Every method declares QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public abstract interface BranchProfileDao
        extends Dao<BranchProfileJpa> {
    public abstract BranchProfileJpa getBranchProfile(String name)
            throws QException;

    public abstract List<BranchProfileJpa> getBranchProfiles()
            throws QException;

    public abstract boolean isBranchProfileNameInUse(String name)
            throws QException;

    public abstract boolean isExistingBranchProfilesNewNameAlreadyInUse(BranchProfileJpa branchProfile)
            throws QException;

    public abstract boolean profileHasBranches(Integer branchProfileId)
            throws QException;

    public abstract boolean isUsedBySurfaces(Integer branchProfileId)
            throws QException;

    public abstract List<Integer> findServiceGroupsUsedByProfile(Integer branchProfileId)
            throws QException;

    public abstract List<Integer> findWorkProfilesUsedByProfile(Integer branchProfileId)
            throws QException;

    public abstract String getName(Integer branchProfileId)
            throws QException;

    public abstract List<BranchProfileJpa> getBranchProfilesByName(String name)
            throws QException;
}
