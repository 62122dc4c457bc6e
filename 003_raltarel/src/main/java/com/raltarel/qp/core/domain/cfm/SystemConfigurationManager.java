/*
 * Local business view for reading central configuration, returning branch profiles, branches and
 * services as entities, and service names and unit ids as strings; every call may fail with
 * QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SystemConfigurationManager {

    List<BranchProfileJpa> getAllBranchProfiles() throws QException;

    BranchProfileJpa findBranchProfile(Integer branchProfileId) throws QException;

    List<ServiceJpa> getServices(Integer branchProfileId) throws QException;

    String getTranslatedServiceName(Integer serviceId, String language) throws QException;

    List<String> getUnitIdsForBranchAndDeviceCode(Integer branchId, Integer deviceCode) throws QException;

    List<BranchJpa> getBranchesOnCentralQAgent() throws QException;

}
