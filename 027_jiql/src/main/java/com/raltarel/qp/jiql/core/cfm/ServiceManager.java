/*
 * Declares lookups for a branch's services, delivered services and outcomes, each of which may
 * throw QException. Some methods are keyed by a branch id and a service id, and others take lists
 * of ids. ServiceManagerBean implements these lookups by delegating to DAOs.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.List;
import java.util.Map;

public interface ServiceManager {

    public List<ServiceJpa> getServices(Integer branchId) throws QException;

    /**
     * In ServiceManagerBean, only services whose booking flag is set are returned.
     */
    public List<ServiceJpa> getBookableServices(Integer branchId) throws QException;

    /**
     * In ServiceManagerBean this throws, rather than returning null, when the service is missing
     * or has booking disabled.
     */
    public ServiceJpa getBookableService(Integer branchId, Integer serviceId) throws QException;

    public ServiceJpa getServiceByOrigId(Integer branchId, Integer serviceOrigId) throws QException;

    public List<DeliveredServiceJpa> getDeliveredServices(Integer branchId, Integer serviceOrigId) throws QException;

    public List<OutcomeJpa> getOutcomes(Integer branchId, Integer serviceOrigId) throws QException;

    /**
     * In ServiceManagerBean, only deliveredServiceId drives this lookup.
     */
    public List<OutcomeJpa> getOutcomes(Integer branchId, Integer serviceOrigId, Integer deliveredServiceId) throws QException;

    public List<OutcomeJpa> getOutcomesForDeliveredService(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId)
            throws QException;

    public List<ServiceJpa> getServices(List<Integer> serviceIdList) throws QException;

    /**
     * Unlike the list-only overload, this returns a map keyed by id, and in ServiceManagerBean it
     * fails when any requested id is absent.
     */
    public Map<Integer, ServiceJpa> getServices(Integer branchId, List<Integer> serviceOrigIdList) throws QException;

    public DeliveredServiceJpa getDeliveredService(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId)
            throws QException;

    public List<DeliveredServiceJpa> getDeliveredServices(List<Integer> deliveredServiceIdList) throws QException;

    public OutcomeJpa getOutcomeByBranchAndDeliveredServiceAndCode(Integer branchId, Integer serviceOrigId, Integer deliveredServiceId,
            Integer outcomeCode) throws QException;

    public OutcomeJpa getTinyOutcomeByBranchAndServiceAndCode(Integer branchId, Integer serviceId, Integer outcomeCode) throws QException;

    public List<OutcomeJpa> getOutcomes(List<Integer> outcomeIdList) throws QException;

    /**
     * In ServiceManagerBean this is the same lookup as getServiceByOrigId, but it returns null
     * instead of throwing.
     */
    public ServiceJpa getTinyService(Integer branchId, Integer serviceOrigId) throws QException;
}
