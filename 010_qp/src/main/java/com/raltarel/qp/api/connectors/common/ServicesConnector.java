package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Service ids are Integer throughout, and every lookup is scoped by branchId. Outcomes exist both
 * for a service and for a delivered service under it; getDeliverableServices lists what can be
 * delivered on a service.
 */
public interface ServicesConnector {

	/**
	 * Gets the available services for a branch
	 * @param branchId
	 * @return the service list
	 * @throws QException
	 */
	public List<Service> getServices(Integer branchId) throws QException;

	/**
	 * Gets a service for a branch
	 * @param branchId
	 * @param serviceId
	 * @return the service 
	 * @throws QException
	 */
	public Service getService(Integer branchId, Integer serviceId) throws QException;	
	
	/**
	 * Fetches a list of outcomes for a service
	 * @param branchId
	 * @param serviceId
	 * @return the outcome list
	 * @throws QException
	 */
	public List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException;

	/**
     * Fetches a list of outcomes for a delivered service
	 * @param branchId
	 * @param serviceId
	 * @param deliveredServiceId
	 * @return the outcome list
	 * @throws QException
	 */
	public List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceId, Integer deliveredServiceId) throws QException;
	
	/**
     * Fetches a list of deliverable services on service
	 * @param branchId
	 * @param serviceId
	 * @return the service list
	 * @throws QException
	 */
	public List<DeliveredService> getDeliverableServices(Integer branchId, Integer serviceId)
			throws QException;

}
