/*
 * Local EJB contract for branch profiles, exchanged as OperationProfileDto: list all, fetch one by
 * id, search by name, save, delete and look up a name. BranchProfileManagerBean implements it, and
 * every method can throw QException.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * Manager interface for the branch profile data
 */
@Local
public interface BranchProfileManager {

    List<com.raltarel.qp.api.domain.OperationProfileDto> getBranchProfiles() throws QException;

    OperationProfileDto getBranchProfile(Integer branchProfileId) throws QException;

    OperationProfileDto saveBranchProfile(OperationProfileDto branchProfile) throws QException;

    void deleteBranchProfile(Integer branchProfileId) throws QException;

    String getName(Integer branchProfileId) throws QException;

    List<com.raltarel.qp.api.domain.OperationProfileDto> getBranchProfilesByName(String name) throws QException;
}
