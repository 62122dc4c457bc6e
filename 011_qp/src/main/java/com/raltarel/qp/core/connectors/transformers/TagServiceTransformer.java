package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServiceConfiguration;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Marks, services and outcomes are per branch. Ids here are Integer, while VisitServiceTransformer
 * uses Long visit ids.
 */
public interface TagServiceTransformer {
    List<Mark> getMarks(Integer branchId, Integer markTypeId) throws QException;

    List<MarkType> getMarkTypes(Integer branchId) throws QException;

    List<Service> getServices(Integer branchId) throws QException;

    List<Service> getBookableServices(Integer branchId) throws QException;
    
    Service getService(Integer branchId, Integer serviceId) throws QException;

    ServiceConfiguration getConfigurationForService(Integer branchId, Integer serviceId) throws QException;

    List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException;

    List<DeliveredService> getDeliveredServices(Integer branchId, Integer serviceOrigId) throws QException;

    /**
     * Outcomes for a delivered service need the service as well as the delivered service id.
     */
    List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId) throws QException;

	/**
	 * Same parameters as getService but a separate method, so bookable and general service lookups
	 * stay distinct.
	 */
	Service getBookableService(Integer branchId, Integer serviceId)throws QException;

}
