package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;

import java.util.Map;

public interface VisitTransaction {

    /**
     * In processing/ Register appointment
     * <p>
     * Create visit for appointment.
     * <p>
     * Used by Queue Management Rest only
     *
     * @param branchId
     * @param entryPointLogicId
     * @param transferSortPolicy
     * @throws QException
     */
    public CfmResult createVisit(Integer branchId, Integer entryPointLogicId, VisitParameters visitParameters, TransferSortPolicy transferSortPolicy) throws QException;

    /**
     * In processing/ Register appointment
     * <p>
     * Create visit for appointment. Place in queue template or queue pool
     * <p>
     * Used by Queue Management Rest only
     *
     * @param branchId
     * @param logicId
     * @param transferSortPolicy
     * @param unitType           Specify if id is queue or queue pool
     * @throws QException
     */
    public CfmResult createVisit(Integer branchId, Integer logicId, VisitParameters visitParameters, TransferSortPolicy transferSortPolicy, UnitType unitType) throws QException;

    /**
     * In processing/ Create visit at service point
     * <p>
     * Create visit on service point and assigned it to user
     *
     * @param branchId
     * @param servicePointLogicId
     * @param visitParameters
     * @throws QException
     */
    public CfmResult createVisitAtServicePoint(Integer branchId, Integer servicePointLogicId, VisitParameters visitParameters) throws QException;

    /**
     * Create visit and call it on service point and end it with outcome
     *
     * @param branchId
     * @param servicePointLogicId
     * @param visitParameters
     * @param transactionTime
     * @throws QException
     */
    public CfmResult createAndEndVisit(Integer branchId, Integer servicePointLogicId, VisitParameters visitParameters, Integer transactionTime) throws QException;

    /**
     * Call next visit (assign next visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult nextVisit(Integer branchId, Integer servicePointLogicId) throws QException;

    /**
     * Call specific appointment
     *
     * @param branchId
     * @param servicePointLogicId
     * @param appointmentId
     * @return
     * @throws QException
     */
    public CfmResult callAppointment(Integer branchId, Integer servicePointLogicId, Integer appointmentId) throws QException;

    /**
     * Call a specific visit (assign visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult callVisit(Integer branchId, Integer servicePointLogicId, Long visitId) throws QException;

    /**
     * Call a specific visit (assign visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @param visitCode
     * @return
     * @throws QException
     */
    public CfmResult callVisit(Integer branchId, Integer servicePointLogicId, String visitCode) throws QException;

    /**
     * Call and End a specific visit (assign visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @param visitId
     * @param transactionTime
     * @return
     * @throws QException
     */
    public CfmResult callAndEndVisit(Integer branchId, Integer servicePointLogicId, Long visitId, Integer transactionTime) throws QException;

    /**
     * Call a specific visit from service point pool (assign visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult callVisitFromServicePointPool(Integer branchId, Integer servicePointLogicId, Long visitId) throws QException;

    /**
     * Call a specific visit from user pool (assign visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @param userId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult callVisitFromUserPool(Integer branchId, Integer servicePointLogicId, Integer userId, Long visitId) throws QException;

    /**
     * Recall visit (assign visit)
     *
     * @param branchId
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult recallVisit(Integer branchId, Integer servicePointLogicId) throws QException;

    /**
     * Add new customer to visit already in a queue (appointments)
     *
     * @param branchId
     * @param visitId
     * @param customerId
     * @return
     * @throws QException
     */
    public CfmResult addCustomerToVisit(Integer branchId, Long visitId, Long customerId) throws QException;

    /**
     * Add new customer to a visit that is in a queue (ticket)
     *
     * @param branchId
     * @param visitId
     * @param customerId
     * @param logicEntryPointId
     * @return
     * @throws QException
     */
    public CfmResult addCustomerToQueuedVisit(Integer branchId, Long visitId, Long customerId, Integer logicEntryPointId) throws QException;

    /**
     * Add service already delivered to the visit
     *
     * @param branchId
     * @param visitId
     * @param visitServiceId
     * @param deliveredServiceOrigId
     * @return
     * @throws QException
     */
    public CfmResult addDeliveredService(Integer branchId, Long visitId, Long visitServiceId, Integer deliveredServiceOrigId) throws QException;

    /**
     * Add mark to visit
     *
     * @param branchId
     * @param visitId
     * @param markId
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointLogicId) throws QException;

    /**
     * Add mark to visit
     *
     * @param branchId
     * @param visitId
     * @param markTypeName
     * @param code
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult addMarkByCode(Integer branchId, Long visitId, String markTypeName, Integer code, Integer servicePointLogicId) throws QException;

    /**
     * This Integer overload sits beside the String one. A bare null mark type matches both, so it
     * will not compile without a cast to pick one.
     */
    public CfmResult addMarkByCode(Integer branchId, Long visitId, Integer markTypeOrigId, Integer code, Integer servicePointLogicId) throws QException;

    /**
     * Add mark to visit
     *
     * @param branchId
     * @param visitId
     * @param markName
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult addMarkByName(Integer branchId, Long visitId, String markName, Integer servicePointLogicId) throws QException;

    /**
     * Remove mark from visit
     *
     * @param branchId
     * @param visitId
     * @param markId
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult removeMark(Integer branchId, Long visitId, Long markId, Integer servicePointLogicId) throws QException;

    /**
     * Add service to the visit (place in current queue)
     *
     * @param branchId
     * @param visitId
     * @param serviceId
     * @param origin
     * @return
     * @throws QException
     */
    public CfmResult addService(Integer branchId, Long visitId, Integer serviceId, UnitType origin) throws QException;

    /**
     * Confirm current visit
     *
     * @param branchId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult confirmVisit(Integer branchId, Long visitId) throws QException;

    /**
     * End the current service of the visit and serve the next unserved service. User action.
     * <p>
     * The first service in the visit's unserved list becomes the current service; with no unserved
     * service left the request fails.
     *
     * @param branchId
     * @param visitId
     * @param visitServiceId the visit service id; it is passed on but does not pick the service to end:
     *            the current service is ended
     * @return
     * @throws QException
     */
    public CfmResult endService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    // Removers /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Remove visit from queue or servicepointpool
     *
     * @param branchId
     * @param visitId
     * @param logicUnitId  queue template orig id or queue pool orig id, depending on connectorType
     * @param connectorType
     * @return
     * @throws QException
     */
    public CfmResult removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType connectorType) throws QException;

    /**
     * Remove visit from queue or servicepointpool
     * <p>
     * If force true, remove any scheduled appointment for visit
     *
     * @param branchId
     * @param visitId
     * @param logicUnitId  queue template orig id or queue pool orig id, depending on connectorType
     * @param connectorType
     * @param byCustomer
     * @return
     * @throws QException
     */
    public CfmResult removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType connectorType, boolean byCustomer) throws QException;

    /**
     * Remove visit from queue
     *
     * @param branchId
     * @param visitCode
     * @param logicUnitId
     * @return
     * @throws QException
     */
    public CfmResult removeVisit(Integer branchId, String visitCode, Integer logicUnitId, UnitType origin) throws QException;


    // Transfers /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Transfer visit to service point pool
     *
     * @param toBranchId
     * @param toServicePointId
     * @param origin
     * @param transferParams
     * @return
     * @throws QException
     */
    public CfmResult transferVisitToServicePointPool(Integer toBranchId, Integer toServicePointId, UnitType origin, TransferParams transferParams) throws QException;

    /**
     * Transfer visit to user pool
     *
     * @param toBranchId
     * @param toUserId
     * @param origin
     * @param transferParams
     * @return
     * @throws QException
     */
    public CfmResult transferVisitToUserPool(Integer toBranchId, Integer toUserId, UnitType origin, TransferParams transferParams) throws QException;

    /**
     * Transfer visit to queue template or queue pool
     *
     * @param toBranchId
     * @param toQueueTemplateOrigId
     * @param origin
     * @param transferParams
     * @return
     * @throws QException
     */
    public CfmResult transferVisitToQueue(Integer toBranchId, Integer toQueueTemplateOrigId, UnitType origin, TransferParams transferParams) throws QException;

    // Recycle ////////////////////////////////////////////////////

    public CfmResult recycleVisit(Integer branchId, Integer servicePointLogicId) throws QException;

    /**
     * Handles no-show scenarios. User action.
     *
     * @param branchId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult noShowVisit(Integer branchId, Long visitId) throws QException;

    /**
     * End Visit for service, all services or let business logic decide. User action.
     *
     * @param branchId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult endVisit(Integer branchId, Long visitId) throws QException;

    /**
     * End the current service of the visit and serve the given unserved service next, out of order.
     * User action.
     *
     * @param branchId
     * @param visitId
     * @param visitServiceId the id of the visit service to serve; it must be among the visit's unserved
     *            services
     * @return
     * @throws QException
     */
    public CfmResult serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    /**
     * Update Visit Parameters (Issue and Custom Parameters) for existing visit.
     *
     * @param branchId
     * @param visitId
     * @param parameters Map with parameters to update: key is Variabel name (issue or custom), value it text
     * @return
     * @throws QException
     */
    public CfmResult updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters) throws QException;

    /**
     * Change current service for visit. If the new change service is parallel, this service is added to parallel services (parallel ones).
     *
     * @param branchId
     * @param visitId
     * @param serviceId
     * @param origin
     * @return
     * @throws QException
     */
    public CfmResult changeCurrentService(Integer branchId, Long visitId, Integer serviceId, UnitType origin) throws QException;

    /**
     * Add a generic visit event.
     *
     * @param branchId
     * @param unitId
     * @param visitId A visit identifier, normally this is obtained by getting it through the Visit object returned from createVisit calls.<p/>
     *                    It could also be a "by number style identifiable, like an appointment number, or a ticket number.
     * @param eventName
     * @param parameters
     * @param unitType
     * @return
     * @throws QException
     */
    public CfmResult addGenericVisitEvent(Integer branchId, Long unitId, Long visitId, String eventName, Map<String, String> parameters, UnitType unitType) throws QException;

    /**
     * Add a generic visit event.
     *
     * @param branchId
     * @param visitId
     * @param eventName
     * @param parameters
     * @return
     * @throws QException
     */
    public CfmResult addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters) throws QException;


    /**
     * Perform end service for current service only, or delivered service by deliveredServiceId
     *
     * @param branchId
     * @param visitId
     * @param deliveredServiceId
     * @return
     * @throws QException
     */

    public CfmResult setOutcomeForDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId, Integer outcomeId) throws QException;

    /**
     * Perform end service for service by serviceId
     * <p>
     * If service is current and there are no delivered services visit is ended
     *
     * @param branchId
     * @param visitId
     * @param serviceId
     * @return
     * @throws QException
     */
    public CfmResult setOutcomeForService(Integer branchId, Long visitId, Long serviceId, Integer outcomeId) throws QException;

    /**
     * Start wrap up for service point
     * @param branchId
     * @param visitId
     * @return
     * @throws QException
     */
    public CfmResult startWrapUp(Integer branchId, Long visitId) throws QException;
}
