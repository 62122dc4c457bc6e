package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;

/**
 * Manages visits
 */
public interface VisitManager {

	/**
	 * Create new visit
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param unitId
	 *            id of the entry point or service point where new visit will be created
	 * @param serviceIdList
	 *            List of integers, IDs of services that must be served in this visit
	 * @param customerIdList
	 *            List of customer ids that should be assigned to the visit
	 * @param parameterMap
	 *            parameterMap with parameters to be added to visit
	 * @param userId
	 *            id of user that creates(triggers) this new visit
	 * @param delay
	 * @param appointmentId
	 * @param sortPolicy
	 *            how the new visit is sorted into the queue
	 * @param unitType
	 * @return
	 * @throws QException
	 */
	public CfmResult createVisit(EventTime eventTime, Integer branchId, Long unitId, List<Integer> serviceIdList, List<Long> customerIdList,
			Map<String, String> parameterMap, Integer userId, Integer delay, Integer appointmentId, TransferSortPolicy sortPolicy, UnitType unitType) throws QException;

	/**
	 * This indicates that the visit is ready for call
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param servicePointId
	 * @return
	 * @throws QException
	 */
	public CfmResult nextVisit(EventTime eventTime, Integer branchId, Long servicePointId) throws QException;

	/**
	 * Recall(call again) visit
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param servicePointId
	 * @return
	 * @throws QException
	 */
	public CfmResult recallVisit(EventTime eventTime, Integer branchId, Long servicePointId) throws QException;

	/**
	 * recycleVisit - (this is similar to recall - but here visits is not called) - do recall in the display queue
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param servicePointId
	 * @return
	 * @throws QException
	 */
	public CfmResult recycleVisit(EventTime eventTime, Integer branchId, Long servicePointId) throws QException;

	/**
	 * Call visit from the service point pool.
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param servicePointId
	 * @param visitId
	 * @return
	 * @throws QException
	 */
	public CfmResult callVisitFromServicePointPool(EventTime eventTime, Integer branchId, Long servicePointId, Long visitId) throws QException;

	/**
	 * Visit is called from a personal pool.
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param servicePointId
	 * @param userId
	 * @param visitId
	 * @return
	 * @throws QException
	 */
	public CfmResult callVisitFromUserPool(EventTime eventTime, Integer branchId, Long servicePointId, Integer userId, Long visitId) throws QException;

	/**
	 * This adds new service(add_service event) to visit. This means that you need to add this service to visit.
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param serviceId
	 * @return - current service in visit
	 * @throws QException
	 */
	public CfmResult addService(EventTime eventTime, Integer branchId, Long visitId, Integer serviceId, UnitType unitType) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param visitServiceId
	 * @return
	 * @throws QException
	 */
	public CfmResult serveService(EventTime eventTime, Integer branchId, Long visitId, Long visitServiceId) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param visitServiceId
	 * @param queueId
	 * @return
	 * @throws QException
	 */
	public CfmResult nextService(EventTime eventTime, Integer branchId, Long visitId, Long visitServiceId, Long queueId) throws QException;

	/**
	 * 
	 * @param branchId
	 * @param visitId
	 * @param serviceIds
	 * @return
	 * @throws QException
	 */
	public CfmResult sortUnservedServices(Integer branchId, Long visitId, List<Long> serviceIds, UnitType unitType) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param currentServiceId
	 * @param deliveredServiceId
	 * @return
	 * @throws QException
	 */
	public CfmResult addDeliveredService(EventTime eventTime, Integer branchId, Long visitId, Long currentServiceId, Integer deliveredServiceId) throws QException;

	/**
	 * Add mark event for visit for delivered service
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param markId
	 * @param servicePointId
	 * @return
	 * @throws QException
	 */
	public CfmResult addMarkById(EventTime eventTime, Integer branchId, Long visitId, Integer markId, Long servicePointId) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param markTypeName
	 * @param code
	 * @param servicePointId
	 * @return
	 * @throws QException
	 */
	public CfmResult addMarkByCode(EventTime eventTime, Integer branchId, Long visitId, String markTypeName, Integer code, Long servicePointId) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param markTypeOrigId
	 * @param code
	 * @param servicePointId
	 * @return
	 * @throws QException
	 */
	public CfmResult addMarkByCode(EventTime eventTime, Integer branchId, Long visitId, Integer markTypeOrigId, Integer code, Long servicePointId) throws QException;

	/**
	 * Remove service
	 * 
	 * @param branchId
	 * @param visitId
	 * @param eventId
	 * @param unitType
	 * @throws QException
	 */
	public CfmResult removeService(Integer branchId, Long visitId, Long eventId, UnitType unitType) throws QException;

	/**
	 * Remove delivered service
	 * 
	 * @param branchId
	 * @param visitId
	 * @param eventId
	 * @return VisitEvent
	 * @throws QException
	 */
	public CfmResult removeDeliveredService(Integer branchId, Long visitId, Long eventId, UnitType unitType) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param eventId
	 * @param servicePointId
	 * @throws QException
	 */
	public CfmResult removeMark(EventTime eventTime, Integer branchId, Long visitId, Long eventId, Long servicePointId) throws QException;

	/**
	 * Gets visit that user has from current session
	 * 
	 * @param branchId
	 * @return
	 * @throws QException
	 */
	public CfmResult getCurrentVisit(Integer branchId) throws QException;

	/**
	 * Get list of visits in queue
	 * 
	 * @param branchId
	 * @param queueId
	 * @return
	 * @throws QException
	 */
	public List<VisitInfoInQueue> getTinyVisitsInQueue(Integer branchId, Long queueId) throws QException;

	/**
	 * Gets visitsJpa in queue
	 * 
	 * @param branchId
	 * @param queueId
	 * @return - list of all visits in queue
	 * @throws QException
	 */
	public List<VisitJpa> getFullVisitsInQueue(Integer branchId, Integer queueId) throws QException;

	/**
	 * EndVisit
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param endType
	 * @return
	 * @throws QException
	 */
	public CfmResult endVisit(EventTime eventTime, Integer branchId, Long visitId, EndType endType) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param eventId
	 * @param outcomeId
	 * @return Event that has result
	 * @throws QException
	 */
	public CfmResult setOutcomeForDeliveredService(EventTime eventTime, Integer branchId, Long visitId, Long eventId, Integer outcomeId) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param visitId
	 * @param eventId
	 * @param outcomeId
	 * @return
	 * @throws QException
	 */
	public CfmResult setOutcomeForService(EventTime eventTime, Integer branchId, Long visitId, Long eventId, Integer outcomeId) throws QException;

	/**
	 * Transfer a visit to a service point pool. The from unit and visit ids are Long, while the
	 * destination branch and service point ids are Integer, so a Long service point id
	 * must be converted first.
	 */
	public CfmResult transferVisitToServicePointPool(EventTime eventTime, Integer fromBranchId, Long fromUnitId, Long visitId, Integer toBranchId, Integer toServicePointLogicId, UnitType unitType)
			throws QException;

	/**
	 * Transfer a visit to a user pool. The caller's unit id is Long here, and the
	 * destination user id is Integer.
	 */
	public CfmResult transferVisitToUserPool(EventTime eventTime, Integer fromBranchId, Long fromUnitId, Long visitId, Integer toBranchId, Integer toUserId, UnitType unitType) throws QException;

	/**
	 * Transfer a visit to a queue. It takes the same TransferSortPolicy type as createVisit's
	 * sortPolicy, and both the destination queue id and the delay are Integer.
	 */
	public CfmResult transferVisitToQueue(EventTime eventTime, Integer fromBranchId, Long fromUnitId, Long visitId, Integer toBranchId, Integer toQueueOrigId, TransferSortPolicy sortPolicy,
			Integer delay, UnitType unitType) throws QException;

	/**
	 * Remove a visit by its id. The next overload adds an explicit byCustomer flag, and the one after
	 * it finds the visit by its code.
	 */
	public CfmResult removeVisit(EventTime eventTime, Integer branchId, Long visitId, Long unitId, UnitType unitType) throws QException;

	/**
	 * Remove a visit by its id, with an explicit byCustomer flag.
	 */
	public CfmResult removeVisit(EventTime eventTime, Integer branchId, Long visitId, Long unitId, UnitType unitType, boolean byCustomer) throws QException;

	/**
	 * Remove a visit found by its code string instead of its id. This overload takes no UnitType.
	 */
	public CfmResult removeVisit(EventTime eventTime, Integer branchId, String visitCode, Long unitId) throws QException;

	/**
	 * Confirm a visit. While the visit parameter confirmNeeded is true,
	 * VisitManagerUtil.checkIfConfirmIsNeeded throws E8049 and VisitStateUtil reports
	 * CONFIRM_NEEDED.
	 */
	public CfmResult confirmVisit(EventTime eventTime, Integer branchId, Long visitId) throws QException;

	/**
	 * Mark a visit as no-show. VisitManagerUtil.noshowAllowed applies the recycle rule: the visit
	 * must not be walk direct and its last event must be a VISIT_CALL.
	 */
	public CfmResult noShowVisit(EventTime eventTime, Integer branchId, Long visitId) throws QException;

	/**
	 * The visit must belong to the current user, at a service point.
	 */
	public CfmResult addCustomerToVisit(EventTime eventTime, Integer branchId, Long visitId, Long customerId) throws QException;

	/**
	 * Like addCustomerToVisit, but for a visit in a queue, and it also takes the id of the entry point.
	 */
	public CfmResult addCustomerToQueuedVisit(EventTime eventTime, Integer branchId, Long visitId, Long customerId, Long entryPointId) throws QException;

	/**
	 * Unlike the add methods, this one takes no EventTime.
	 */
	public CfmResult removeCustomerFromVisit(Integer branchId, Long visitId, Long customerId) throws QException;

	/**
	 * Returns the events of one visit as VisitEventJpa entities.
	 */
	public List<VisitEventJpa> getVisitHistory(Integer branchId, Long visitId) throws QException;

	/**
	 * Each search parameter name maps to a list of values, so one name can carry several values.
	 */
	public List<VisitJpa> findVisits(Integer branchId, String now, Map<String, List<String>> parameters) throws QException;

	/**
	 * Unlike most methods here, this takes no branch id. getVisitById returns the same visit
	 * wrapped in a CfmResult.
	 */
	public VisitJpa getVisit(Long visitId) throws QException;

	/**
	 * Parameters are string key/value pairs, the same map type as createVisit's parameterMap.
	 */
	public CfmResult updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameterMap) throws QException;

	/**
	 * Start wrap-up for a visit at the given event time.
	 */
	public CfmResult startWrapup(EventTime eventTime, Integer branchId, Long visitId) throws QException;

	/**
	 * The event type is a plain String. Elsewhere, event names are compared with VisitEventType
	 * names such as VISIT_CALL.
	 */
	public List<VisitEventJpa> getVisitEventsByType(Integer branchId, String eventType) throws QException;

	/**
	 * Call appointment visit to a service point.
	 * 
	 * @throws QException
	 */
	public CfmResult callAppointment(EventTime eventTime, Integer branchId, Long servicePointId, Integer appointmentId) throws QException;

	/**
	 * Returns CfmResult with full visit JPA (same as get visit but a CfmResult response)
	 * 
	 * @param visitId
	 * @return CfmResult with full visit JPA inside
	 * @throws QException
	 * @see VisitManager#getVisit(Long)
	 */
	public CfmResult getVisitById(Integer branchId, Long visitId) throws QException;

	/**
	 * Call visit to servicepoint/user.
	 * 
	 * @param servicePointId
	 *            null if called from persons task list
	 * @param visitId
	 * @return
	 * @throws QException
	 */
	public CfmResult callVisit(EventTime eventTime, Integer branchId, Long servicePointId, Long visitId) throws QException;

	/**
	 * Call visit and move visit to the current service point and user.
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param servicePointId
	 * @param ticketCode
	 * @return
	 * @throws QException
	 */
	public CfmResult callVisit(EventTime eventTime, Integer branchId, Long servicePointId, String ticketCode) throws QException;

	/**
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param queueElement
	 * @param session
	 * @param servicePoint
	 * @param callType
	 * @return
	 * @throws QException
	 */
	public CfmResult callVisit(EventTime eventTime, Integer branchId, QueueElementJpa queueElement, SessionJpa session, ServicePointJpa servicePoint, CallType callType) throws QException;

	/**
	 * Reset visits on a branch
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param endType
	 * @return
	 */
	public CfmResult resetVisits(EventTime eventTime, Integer branchId, EndType endType);

	/**
	 * The list of all VisitEventJpa
	 * 
	 * @return list of all VisitEventJpa
	 */
	public List<VisitEventJpa> getVisitEvents(Integer branchId) throws QException;

	/**
	 * Ends the visit for user. Data needed is taken from the current session.
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param sessionJpa
	 * @param servicePoint
	 * @param endType
	 * @return
	 * @throws QException
	 */
	public CfmResult endUserVisit(EventTime eventTime, Integer branchId, SessionJpa sessionJpa, ServicePointJpa servicePoint, EndType endType) throws QException;

	/**
	 * serviceId is an Integer here, while VisitStateUtil matches a visit's current service id
	 * against Long visit event ids.
	 */
	public CfmResult changeCurrentService(Integer branchId, Long visitId, Integer serviceId, UnitType unitType) throws QException;

	/**
	 * Get list of visits in the queue of a queue template
	 * 
	 * @param branchId
	 * @param queueTemplateOrigId
	 * @return
	 * @throws QException
	 */
	public List<VisitInfoInQueue> getTinyVisitsInQueue(Integer branchId, Integer queueTemplateOrigId) throws QException;

	/**
	 * Updates visit info in db table
	 * 
	 * @param visitJpa
	 * @throws QException
	 */
	public void updateVisit(VisitJpa visitJpa) throws QException;

	/**
	 * Add generic event to list for visit id and service id
	 * 
	 * @param eventTime
	 * @param branchId
	 * @param unitId
	 * @param visitId
	 * @param eventName
	 * @param parameterNameValuePairs
	 * @param unitType
	 * @return
	 * @throws QException
	 */
	public CfmResult addGenericVisitEvent(EventTime eventTime, Integer branchId, Long unitId, Long visitId, String eventName, Map<String, String> parameterNameValuePairs, UnitType unitType)
			throws QException;

	/**
	 * Finds the visit for the supplied appointmentId.
	 * 
	 * @param appointmentId
	 * @param branchId
	 * @return
	 */
	public VisitJpa getVisitForAppointment(Integer appointmentId, Integer branchId) throws QException;

	/**
	 * Gets the statuses of the visits on a branch.
	 * 
	 * @param branchId
	 * @return
	 * @throws QException
	 */
	public Map<Long, VisitStatus> getVisitStatusesOnBranch(Integer branchId) throws QException;

}
