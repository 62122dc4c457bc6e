/*
 * Declares branch-scoped operations on visits: removing or sorting services, removing a customer,
 * reading the current visit, a visit's history, pool and work-profile queues, searches, and the
 * statuses on a branch. Visit, service and customer ids are Long, while user, service point and
 * work profile ids are Integer.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

public interface VisitServiceTransformer {
    /**
     * The UnitType origin tells which kind of unit made the call. This method and
     * removeDeliveredService, removeCustomerFromVist and sortUnservedService all return a
     * UserStatus rather than the changed visit.
     */
    UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId, UnitType origin) throws QException;

    UserStatus removeDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId, UnitType origin) throws QException;

    Visit getCurrentVisit(Integer branchId) throws QException;
    
    /**
     * The user pool and the service point pool are fetched separately, each by its own Integer id.
     */
    List<TinyVisitInQueue> getVisitsInUserPool(Integer branchId, Integer userId) throws QException;
    
    List<TinyVisitInQueue> getVisitsInServicePointPool(Integer branchId, Integer servicePointId) throws QException;
    
    UserStatus removeCustomerFromVist(Integer branchId, Long VisitId, Long customerId) throws QException;
    
    List<VisitEvent> getVisitHistory(Integer branchId, Long VisitId) throws QException;

    /**
     * Each search key maps to a list of String values, so one field can carry several values.
     */
    List<TinyVisit> findVisits(Integer branchId, Map<String, List<String>> searchCriteria) throws QException;

    UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices, UnitType origin) throws QException;
    
    Visit getVisit(Integer branchId, Long visitId) throws QException;    

    List<TinyVisitInQueue> getTinyVisitsForWorkProfile(Integer branchId, Integer workProfileId) throws QException;    

    /**
     * Returns VisitStatus values in a map keyed by Long.
     */
    Map<Long, VisitStatus> getVisitsOnBranch(Integer branchId) throws QException;
}
