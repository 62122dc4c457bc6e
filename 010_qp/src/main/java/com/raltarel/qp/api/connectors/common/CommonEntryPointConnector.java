package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Operations common between an entry point and a service point
 */
public interface CommonEntryPointConnector extends QueueConnector,
											 ServicesConnector,
											 TransferConnector,
                                             VisitConnector,
                                             SessionConnector,
                                             GenericEventConnector, CustomerAppointmentConnector {
	
	/**
	 * Adds a customer to a visit
	 * @param branchId
	 * @param queueId
	 * @param visitId
	 * @param customerId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus addCustomerToQueuedVisit(Integer branchId, Integer queueId, Long visitId, Long customerId) throws QException;

	/**
	 * Return service points of the provided device type
	 * @param branchId
	 * @param deviceType 
	 * @return the service points
	 * @throws QException
	 */
	public List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException;
	
	/**
	 * Return entry points of the provided device type
	 * @param branchId
	 * @param deviceType 
	 * @return the entry points
	 * @throws QException
	 */
	public List<EntryPoint> getEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException;

	/**
	 * Return a list of full entry points of the provided device type
	 * @param branchId
	 * @param deviceType 
	 * @return the entry points
	 * @throws QException
	 */
	public List<EntryPoint> getFullEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException;

	/**
	 * Returns the entry point
	 */
	public EntryPoint getEntryPoint(Integer branchId, Integer entryPointId) throws QException;
	
	/**
	 * Returns the destination queue for a service
	 */
	public TinyQueue getQueueForService(Integer branchId, Integer serviceId) throws QException;
}
