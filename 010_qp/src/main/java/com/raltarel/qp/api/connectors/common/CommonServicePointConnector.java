package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.ServiceConfiguration;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

/**
 * Operations common between a service point and an administration point
 */
public interface CommonServicePointConnector extends QueueConnector,
                                                     VisitConnector,
                                                     GenericEventConnector,
                                                     ServicesConnector,
                                                     TransferConnector,
                                                     WorkProfileConnector,
                                                     CfmSessionConnector, CustomerAppointmentConnector {

	/**
	 * Return service points of the provided device type
	 * @param branchId
	 * @param deviceType 
	 * @return the service points
	 * @throws QException
	 */
	public List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException;
	
	/**
	 * Retrieves full attributes of a Service Point 
	 * @param branchId
	 * @param servicePointId
	 * @return the service point DTO
	 * @throws QException
	 */
	public ServicePoint getServicePoint(Integer branchId, Integer servicePointId) throws QException;
	
	/**
	 * Return service points of the provided device type
	 * @param branchId
	 * @param deviceType 
	 * @return the full service points
	 * @throws QException
	 */
	public List<ServicePoint> getFullServicePointsByDeviceType(Integer branchId, String deviceType) throws QException;
	
	/**
	 * Gets the queues for a work profile
	 * @param branchId
	 * @param workProfileId
	 */
	public List<TinyQueue> getQueuesForWorkProfile(Integer branchId, Integer workProfileId) throws QException;
	
	/**
	 * Gets the users with a work profile
	 * @param branchId
	 * @param workProfileId
	 */
	public List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileId) throws QException;	
	
	/**
	 * Gets the journey for a service 
	 */
	public Journey getJourneyForService(Integer servicePointId, Integer serviceId) throws QException;
	
	/**
	 * Returns the current visit attached to the user
	 */
	public Visit getCurrentVisit(Integer servicePointId) throws QException;

	/**
	 * Updates the parameters of the current visit attached to the user
	 */
	public Visit updateVisitParameters(Integer servicePointId, Long visitId, Map<String, String> variables) throws QException;

	/**
	 * Retrieves the process point users which are online at a given branch.
	 */
	public List<User> getUsersOnServicePoint(Integer servicePointId, Integer branchId) throws QException;
	
	/**
	 * 
	 * @param servicePointId
	 * @param userId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus nextVisit(Integer servicePointId, Integer userId) throws QException;
	
	/**
	 * Calls the visit given by visitId at the service point for userId.
	 */
	public UserStatus callVisit(Integer servicePointId, Integer userId, Long visitId) throws QException;
	
	/**
	 * Calls and ends the visit in one step; outcomeId goes with it.
	 */
	public UserStatus callAndEndVisit(Integer servicePointId, Integer userId, Long visitId, Integer outcomeId) throws QException;

	/**
	 * appointmentId is an Integer, while visit ids here are Long.
	 */
	public UserStatus callAppointment(Integer servicePointId, Integer userId, Integer appointmentId) throws QException;

	/**
	 * Takes no userId, unlike the call methods above.
	 */
	public UserStatus endVisit(Integer servicePointId, Long visitId) throws QException;
	
	/**
	 * Uses the same servicePointId and visitId pair as endVisit.
	 */
	public UserStatus noShowVisit(Integer servicePointId, Long visitId) throws QException;
	
	/**
	 * Recall and recycle take a userId, not a visitId.
	 */
	public UserStatus recallVisit(Integer servicePointId, Integer userId) throws QException;
	
	/**
	 * Like recallVisit, this is addressed by service point and user only.
	 */
	public UserStatus recycleVisit(Integer servicePointId, Integer userId) throws QException;
	
	/**
	 * Creates a visit directly at the service point for one service.
	 */
	public UserStatus createVisitAtServicePoint(Integer servicePointId, Integer serviceId, VisitParameters variableParams) throws QException;
	
	/**
	 * Creates and ends in one step, with an outcomeId as in callAndEndVisit.
	 */
	public UserStatus createAndEndVisit(Integer servicePointId, Integer serviceId, VisitParameters params, Integer outcomeId) throws QException;

	/**
	 * Takes visitId as an Integer, while most visit methods here take a Long.
	 */
	public UserStatus cancelWaitForVisit(Integer servicePointId, Integer visitId) throws QException;
	
	public UserStatus confirmVisit(Integer servicePointId, Long visitId) throws QException;

	/**
	 * Adds by mark type; removeMark instead takes the Long id of an existing mark.
	 */
	public UserStatus addMark(Integer servicePointId, Long visitId, Integer markTypeId, Integer markValue)
			throws QException;
	
	/**
	 * Removes a mark given by markId from visit visitId
	 * 
	 * @param servicePointId
	 * @param visitId
	 * @param markId
	 * @param virtualQueueId
	 * @throws QException
	 */
	public UserStatus removeMark(Integer servicePointId, Long visitId, Long markId, Integer virtualQueueId)
			throws QException;
	
	/**
	 * Customer ids are Long, like visit ids.
	 */
	public UserStatus addCustomerToVisit(Integer servicePointId, Long visitId, Long customerId) throws QException;
	
	/**
	 * Takes the same argument shape as addCustomerToVisit.
	 */
	public UserStatus removeCustomerFromVisit(Integer servicePointId, Long visitId, Long customerId) throws QException;
	
	/**
	 * @param visitId
	 * @return the list of action on the visit, ordered from the lasts recent action
	 * @throws QException
	 */
	public List<VisitEvent> getVisitHistory(Integer servicePointId, Long visitId) throws QException;

	/**
	 * The purpose of this method is to provide similar functionality as initialize-operator-state operation for update sessions.
	 * Beware this method must *only* be used for fetching service point user status.
	 * 
	 * @return the user status DTO
	 */
	public UserStatus getUserStatus() throws QException;
	
	

	/**
	 * Gets the pool/visit for a work profile
	 * @param servicePointId
	 * @param visitId
	 * @return the visit list
	 * @throws QException 
	 */
	public List<TinyVisitInQueue> getVisitsForWorkProfile(Integer servicePointId, Integer visitId)
			throws QException;

	/**
	 * Fetches marks for the given visit
	 * @param servicePointId
	 * @param visitId
	 * @return the mark list
	 * @throws QException
	 */
	public List<Mark> getMarks(Integer servicePointId, Integer visitId) throws QException;
	
	/**
	 * Mark types are fetched per service point, not per branch.
	 */
	public List<MarkType> getMarkTypes(Integer servicePointId) throws QException;
	
	/**
	 * Tells webserver to flush the web session of the user
	 * @param userId
	 * @param sessionId
	 * @throws QException
	 */
	public UserStatus logout(String userId, String sessionId) throws QException;

	/**
	 * Gets the visit for a service point pool.
	 * 
	 * @param servicePointId The id of the service point from which to fetch visits.
	 * @param branchId The id of the branch from which to fetch visits.
	 * @return the visit list
	 * @throws QException 
	 */
	public List<TinyVisitInQueue> getVisitsInServicePointPool(Integer servicePointId, Integer branchId) throws QException;

	/**
	 * Gets the visit for a user pool.
	 * 
	 * @param userId The id of the user from which to fetch visits.
	 * @param branchId The id of the branch from which to fetch visits.
	 * @return the visit list
	 * @throws QException 
	 */
	public List<TinyVisitInQueue> getVisitsInUserPool(Integer userId, Integer branchId) throws QException;

	/**
	 * Searches for visits at a service point.
	 * 
	 * @param branchId The id of the branch to search in
	 * @param uriInfo To filter on properties in filtered-visit-details
	 * @return List of visits matching query
	 */
	public List<TinyVisit> findVisits(Integer branchId, UriInfo uriInfo) throws QException;
	
	/**
	 * Pool calls need the branchId as well as the service point.
	 */
	public UserStatus callVisitFromServicePointPool(Integer servicePointId, Integer branchId, Long visitId)
			throws QException;

	/**
	 * userId names the user pool the visit is called from.
	 */
	public UserStatus callVisitFromUserPool(Integer servicePointId, Integer branchId, Integer userId, Long visitId)
			throws QException;

	/**
	 * currentServiceID is Long but deliveredServiceID is Integer; passing an int or Integer where
	 * Long is expected does not compile.
	 */
	public UserStatus addDeliveredService(Integer servicePointId, Long visitId, Long currentServiceID, Integer deliveredServiceID)
			throws QException;

	/**
	 * Here deliveredServiceID is a Long, unlike the Integer in addDeliveredService.
	 */
	public UserStatus removeDeliveredService(Integer servicePointId, Long visitId, Long deliveredServiceID)
			throws QException;

	/**
	 * Sets the outcome on a delivered service; the outcome id is an Integer.
	 */
	public UserStatus setOutcomeForDeliveredService(Integer servicePointId, Long visitId, Long deliveredServiceID,
			Integer outcomeID) throws QException;

	/**
	 * Sets the outcome on the current service; the outcome id is an Integer, as for delivered
	 * services.
	 */
	public UserStatus setOutcomeForService(Integer servicePointId, Long visitId, Long currentServiceID,
			Integer outcomeID) throws QException;

	/**
	 * Looks up service configuration by service point, not by branch.
	 */
	public ServiceConfiguration getConfigurationForService(Integer servicePointId, Integer serviceId)
			throws QException;

	/**
	 * Wrapup, serve and end all address the visit by its Long id.
	 */
	public UserStatus startWrapup(Integer servicePointId, Long visitId) throws QException;

	/**
	 * currentServiceID is a Long, as in endService.
	 */
	public UserStatus serveService(Integer servicePointId, Long visitId, Long currentServiceID) throws QException;

	/**
	 * Same arguments as serveService.
	 */
	public UserStatus endService(Integer servicePointId, Long visitId, Long currentServiceID) throws QException;

	/**
	 * Adds a generic service point event.
	 * 
	 * @param branchId The id of the branch.
	 * @param servicePointId The id of the service point.
	 * @param eventType The identifier of the event type.
	 * @param eventParameters The event parameters.
	 */
	public void addGenericServicePointEvent(Integer branchId, Integer servicePointId, String eventType, Map<String, String> eventParameters) throws QException;

}
