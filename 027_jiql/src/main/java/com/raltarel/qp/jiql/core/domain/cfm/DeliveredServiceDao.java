/*
 * DAO contract for delivered services, adding lookups filtered by name, branch, service or id,
 * plus a query for the ids in use. Every added method can throw QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface DeliveredServiceDao extends Dao<DeliveredServiceJpa> {

    List<DeliveredServiceJpa> findByName(String name) throws QException;
    
    List<DeliveredServiceJpa> findByBranchAndService(Integer branchId, Integer serviceId) throws QException;

    /**
     * Returns a single entity matched on branch, service and delivered-service id together, unlike
     * the list-returning lookups.
     */
    DeliveredServiceJpa getDeliveredServiceByBranchAndServiceAndId(Integer branchId, Integer serviceId, Integer deliveredServiceId) throws QException;

    /**
     * Fetches delivered services for a list of ids
     * @param ids
     * @return List of DeliveredServiceJpa
     * @throws QException 
     */
    List<DeliveredServiceJpa> getDeliveredServices(List<Integer> ids) throws QException;

    List<DeliveredServiceJpa> getByService(Integer serviceId) throws QException;

    List<Integer> getAllUsedDeliveredServiceIds() throws QException;

}
