package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.core.UriInfo;

/**
 * Visits are addressed by Long id. createVisit and removeVisit are scoped by branch and queue,
 * while the service methods take a servicePointId instead. serviceId is an Integer in addService
 * but a Long in removeService, so an Integer id cannot be passed straight to removeService.
 * changeCurrentService takes an Integer named nextVisit.
 */
public interface VisitConnector {

	/**
	 * Creates a ticket at a desired queue
	 * @param branchId
	 * @param queueId
	 * @param variableParams
	 * @param sortPolicy
	 * @return the visit DTO
	 * @throws QException
	 */
	public Visit createVisit(Integer branchId, Integer queueId, VisitParameters variableParams, TransferSortPolicy sortPolicy) throws QException;
	
	/**
	 * Removes a visit
	 * @param branchId
	 * @param queueId
	 * @param visitId
	 * @throws QException
	 */
	public void removeVisit(Integer branchId, Integer queueId, Long visitId) throws QException;
	
	/**
	 * Searches for visits in a queue.
	 * 
	 * @param branchId the branch id.
	 * @param uriInfo the query parameters.
	 */
	public List<TinyVisit> findVisits(Integer branchId, UriInfo uriInfo) throws QException;
	
	/**
	 * Fetches a visit
	 * @param branchId
	 * @param visitId
	 * @return the visit dto
	 * @throws QException
	 */
	public Visit getVisit(Integer branchId, Long visitId) throws QException;

	
	/**
	 * Adds service to a visit
	 * @param servicePointId
	 * @param visitId
	 * @param serviceId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus addService(Integer servicePointId, Long visitId, Integer serviceId) throws QException;

	/**
	 * Removes service to a visit
	 * @param servicePointId
	 * @param visitId
	 * @param serviceId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus removeService(Integer servicePointId, Long visitId, Long serviceId) throws QException;

	/**
	 * Sorts unserved services
	 * @param servicePointId
	 * @param visitId
	 * @param unservedServices
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus sortUnservedServices(Integer servicePointId, Long visitId,
			UnservedServices unservedServices) throws QException;

	/**
	 * 
	 * @param servicePointId
	 * @param visitId
	 * @param nextVisit
	 * @return  the user status DTO
	 * @throws QException
	 */
	public UserStatus changeCurrentService(Integer servicePointId, Long visitId,
			Integer nextVisit) throws QException;

	
}
