package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

/**
 * Interface for service DAO.
 *
 */
public interface ServiceDao extends Dao<ServiceJpa> {

    /**
     * Returns a list of tiny services for the specified branch, if any.
     *
     * @param branchId the branch ID key
     * @return a list of tiny services, possibly empty
     * @throws QException
     */
    List<ServiceJpa> getTinyServices(Integer branchId) throws QException;

    /**
     * Find a list of services by service name.
     * @param name the service name to find
     * @return a list of services found
     * @throws QException
     */
    List<ServiceJpa> findByName(String name) throws QException;

    /**
     * Returns a list of service objects associated with given service group ID.
     *
     * @param serviceGroupId service group identifier, not null
     *
     * @return services
     *
     * @throws QException
     */
    List<ServiceJpa> getByServiceGroup(Integer serviceGroupId) throws QException;

    /**
     * Returns a list of service objects identified by their ID.
     *
     * @param ids list of service's IDs, not null
     *
     * @return services
     *
     * @throws QException if a generic core error occurs
     */
    List<ServiceJpa> getServices(List<Integer> ids) throws QException;

    /**
     * Returns a map of services by their id for a given branch.
     *
     * @param branchId branchId, not null
     * @param ids service IDs
     * 
     * @return a map of services by id
     * @throws QException 
     */
    Map<Integer, ServiceJpa> getServicesByBranchAndIds(Integer branchId, List<Integer> ids) throws QException;

    /**
     * @param branchId the branch ID
     * @param id the service ID
     * @return the service for the given branch and ID
     *
     * @throws QException
     */
    ServiceJpa getByBranchAndId(Integer branchId, Integer id) throws QException;


    /**
     * Returns the service corresponding to the specified ID keys.
     * @param branchOrigId - the branch original ID key
     * @param serviceOrigId - the service original ID key
     * @return the service
     * @throws QException
     */
    ServiceJpa getByOrigId(Integer branchOrigId, Integer serviceOrigId) throws QException;

    /**
     * Returns a list of services with specific orig id across branches
     * @param serviceOrigId - the service original ID key
     * @return a list of services
     * @throws QException
     */
     List<ServiceJpa> getByOrigId(Integer serviceOrigId) throws QException;

    /**
     * Returns a list of IDs for ticket templates used by all services.
     *
     * @return ticketTemplate IDs
     * @throws QException
     */
    List<Integer> getAllUsedTicketTemplateIds() throws QException;

    /**
     * Returns a list of used service IDs.
     *
     * @return service IDs
     * @throws QException
     */
    List<Integer> getAllUsedServiceIds() throws QException;

    /**
     * Returns a list of services for the specified branch, if any.
     *
     * @param branchOrigId the branch key
     * @return a list of services
     * @throws QException
     */
    List<ServiceJpa> getByBranch(Integer branchOrigId) throws QException;
}
