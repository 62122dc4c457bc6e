package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

import java.util.Map;

/**
 * Semaphore for all visit related events on a branchId
 */
public interface VisitBranchSemaphore {

    /**
     * This overload takes no unit type. The next one also takes a UnitType, which says what kind
     * of unit the logic id is.
     */
    Visit createVisit(Integer branchId, Integer entryPointId, VisitParameters visitParameters,
        TransferSortPolicy transferSortPolicy) throws QException;

    Visit createVisit(Integer branchId, Integer logicId, VisitParameters visitParameters,
        TransferSortPolicy sortPolicy, UnitType unitType) throws QException;

    /**
     * Returns the user's status rather than the Visit, unlike createVisit.
     */
    UserStatus createVisitAtServicePoint(Integer branchId, Integer servicePointLogicId, VisitParameters visitParameters) throws QException;

    /**
     * Creates the visit and ends it in one call.
     */
    UserStatus createAndEndVisit(Integer branchId, Integer servicePointId, VisitParameters visitParameters,
        Integer transactionTime) throws QException;

    UserStatus nextVisit(Integer branchId, Integer servicePointLogicId) throws QException;

    UserStatus callAppointment(Integer branchId, Integer servicePointLogicId, Integer appointmentId)
        throws QException;

    /**
     * Calls a specific visit by its id. The overload below finds it by visit number.
     */
    UserStatus callVisit(Integer branchId, Integer servicePointLogicId, Long visitId)
        throws QException;

    UserStatus callVisit(Integer branchId, Integer servicePointLogicId, String visitNumber)
        throws QException;

    UserStatus callAndEndVisit(Integer branchId, Integer servicePointLogicId, Long visitId,
        Integer transactionTime) throws QException;

    /**
     * The visit is taken from the service point's transfer pool. The next method takes it from a
     * work profile's user pool.
     */
    UserStatus callVisitFromServicePointPool(
        Integer branchId, Integer servicePointLogicId, Long transferPoolVisitId) throws QException;

    UserStatus callVisitFromUserPool(Integer branchId, Integer servicePointLogicId, Integer userId, Long visitId) throws QException;

    UserStatus recallVisit(Integer branchId, Integer servicePointLogicId) throws QException;

    UserStatus addCustomerToVisit(Integer branchId, Long visitId, Long customerId) throws QException;

    UserStatus addCustomerToQueuedVisit(Integer branchId, Long visitId, Long customerId, Integer entryPointId)
        throws QException;

    UserStatus addDeliveredService(Integer branchId, Long visitId, Long visitServiceId, Integer deliveredServiceOrigId)
        throws QException;

    UserStatus addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointLogicId)
        throws QException;

    /**
     * The two addMarkByCode overloads differ only in identifying the mark type by name or by orig
     * id.
     */
    UserStatus addMarkByCode(Integer branchId, Long visitId, String markTypeName, Integer code, Integer servicePointLogicId) throws QException;

    UserStatus addMarkByCode(Integer branchId, Long visitId, Integer markTypeOrigId, Integer code, Integer servicePointLogicId) throws QException;

    UserStatus addMarkByName(Integer branchId, Long visitId, String markName, Integer logicalServicePointId)
        throws QException;

    UserStatus removeMark(Integer branchId, Long visitId, Long markId, Integer servicePointLogicId)
        throws QException;

    UserStatus addService(Integer branchId, Long visitId, Integer serviceId,UnitType unitType)
        throws QException;

    UserStatus confirmVisit(Integer branchId, Long visitId) throws QException;

    UserStatus endService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    void removeVisit(Integer branchId, Long visitId, Integer servicePointLogicId, UnitType unitType) throws QException;

    /**
     * Same as the four-argument removeVisit, with an extra byCustomer flag. The overload below finds
     * the visit by number.
     */
    void removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType unitType, boolean byCustomer) throws QException;

    void removeVisit(Integer branchId, String visitNumber, Integer servicePointLogicId, UnitType unitType) throws QException;

    /**
     * Transfers return nothing. Target, unit type and transfer settings come from the parameters.
     */
    void transferVisitToServicePointPool(Integer toBranchId, Integer toServicePointId, UnitType unitType, TransferParams transferParams) throws QException;

    void transferVisitToUserPool(Integer toBranchId, Integer toUserId, UnitType unitType, TransferParams transferParams) throws QException;

    UserStatus recycleVisit(Integer branchId, Integer servicePointLogicId) throws QException;

    UserStatus noShowVisit(Integer branchId, Long visitId) throws QException;

    UserStatus endVisit(Integer branchId, Long visitId) throws QException;

    UserStatus serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    void transferVisitToQueue(Integer toBranchId, Integer toQueueTemplateOrigId, UnitType unitType, TransferParams transferParams) throws QException;

    Visit updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters) throws QException;

    UserStatus changeCurrentService(Integer branchId, Long visitId, Integer serviceId, UnitType unitType) throws QException;

    /**
     * Adds a generic visit event to a visit in current visit on a service point
     * @param branchId                      The branch id
     * @param servicePointLogicId           The service point id
     * @param visitId                       The visit id
     * @param eventName                     The event name
     * @param eventParameters               Optional parameters
     * @throws QException
     */
    void addGenericVisitEvent(Integer branchId, Integer servicePointLogicId, Long visitId, String eventName, Map<String, String> eventParameters, UnitType unitType) throws QException;

    /**
     * Adds a generic visit event to a visit
     * @param branchId                      The branch id
     * @param visitId                       The visit id
     * @param eventName                     The event name
     * @param eventParameters               Optional parameters
     * @throws QException
     */
    void addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> eventParameters) throws QException;

    /**
     * Sets an outcome on a delivered service by its id. The next method identifies the target by
     * ticket id instead.
     */
    UserStatus setOutcomeForDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId, Integer outcomeId) throws QException;

    UserStatus setOutcomeForService(Integer branchId, Long visitId, Long visitServiceId, Integer outcomeId) throws QException;

    UserStatus startWrapUp(Integer branchId, Long visitId) throws QException;
}
