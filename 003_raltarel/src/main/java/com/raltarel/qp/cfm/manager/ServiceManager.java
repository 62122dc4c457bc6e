package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ServiceManager {
    List<ServiceDTO> getServices() throws QException;
    ServiceDTO saveService(ServiceDTO serviceDTO) throws QException;
    void deleteService(Integer serviceId) throws QException;
    ServiceDTO getService(Integer serviceId) throws QException;
    /**
     * Counts services across the whole system, not per branch profile.
     */
    int getNumberOfServicesInSystem() throws QException;
    List<ServiceJpa> getServicesForBranchProfile(Integer branchProfileId) throws QException;
    /**
	 * Returns a list with bookable service ids for a branch profile.
	 * 
	 * @param branchProfileId
	 *            id of the branch profile to get service ids for.
	 * @return list of service ids (Integer).
	 * @throws QException
	 */
	List<Integer> getBookableServiceIdsForBranchProfile(Integer branchProfileId) throws QException;

    /**
     * Reports which entities reference the given service ids.
     */
    CFMEntityReferencesDTO getParameterReferences(List<Integer> serviceIds) throws QException;

	/**
	 * Reports references to the selected services, scoped by the given branch profile.
	 */
	CFMEntityReferencesDTO getServiceReferences(List<Integer> selectedServiceIds, Integer branchProfileId)throws QException;
}
