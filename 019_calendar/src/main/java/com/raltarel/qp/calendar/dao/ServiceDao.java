package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.BranchServiceGroupsDTO;
import com.raltarel.qp.calendar.rest.dto.ServiceGroupDTO;

import java.util.List;
import java.util.Map;

/**
 * DAO for services, with lookups by public id, QP id, name and branch.
 */
public interface ServiceDao extends Dao<Service> {

    /**
     * Find a service by public id.
     * @param serviceId
     * @return Service Api representation (internal implementation is of type Service
     * @throws CalException
     */
    Service findByPublicId(String serviceId) throws CalException;

    /**
     * Find Service by qp id
     *
     * @param qpId
     * @return
     */
    Service findByQpId(Integer qpId) throws CalException;

    /**
     * Get Services by branch.
     *
     * @param publicId the branch public id.
     * @return
     */
    List<Service> getServicesForBranch(String publicId, Map<String, List<String>> params) throws CalException;

    /**
     * Get Services by branch
     *
     * @param branchId
     * @return
     */
    List<Service> getServicesForBranch(Long branchId, Map<String, List<String>> params) throws CalException;

    /**
     * Get all public-enabled Services.
     *
     * @param queryParameters
     * @return
     */
    List<Service> getPublicServices(Map<String, List<String>> queryParameters) throws CalException;

    /**
     * Get all public-enabled available Services for all branches.
     *
     * @param serviceIds
     * @return
     */
    List<BranchServiceGroupsDTO> getPublicAvailableServiceGroups(List<String> serviceIds) throws CalException;

    /**
     * Get all public-enabled available Services for a specific branch.
     *
     * @param branchId
     * @param serviceIds
     * @return
     */
    List<ServiceGroupDTO> getPublicAvailableServiceGroupsForBranch(String branchId, List<String> serviceIds) throws CalException;

    void deleteById(Long id) throws CalException;

    Service update(Service object) throws CalException;

    Service create(Service object) throws CalException;

    /**
     * The JPA implementation matches names case-insensitively after trimming the argument, and
     * returns null when nothing matches.
     */
    Service findByName(String serviceName) throws CalException;

    /**
     * Returns every appointment profile whose services include the given service id.
     */
    List<AppointmentProfile> getAppointmentProfilesServingService(Long serviceId) throws CalException;
}
