/*
 * Implements VisitTransaction as a thin layer over VisitManager. Each operation takes
 * branch-scoped logic ids, turns them into unit ids through CommonUtil.createUnitId, and takes an
 * EventTime for the branch from EventTimeUtil and BranchManager. It then passes the call on, so
 * VisitManager always gets a ready-made unit id and timestamp rather than raw logic ids. Three
 * flows skip the queue and drive a WalkDirect session instead, always in the order start,
 * callNext, optionally end, then compileResult. The collaborators are shared fields set by Spring
 * through setters, and every public method reads them, so none of them may run before injection
 * has finished.
 */
package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cfm.MarkManager;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.walkdirect.WalkDirect;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VisitTransactionBean implements VisitTransaction {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private MarkManager markManager;
    private VisitManager visitManager;
    private WalkDirect walkDirect;
    private BranchManager branchManager;

    /**
     * Package-private and built eagerly, unlike the injected managers, so the bean works without
     * any extra wiring; setEventTimeUtil can swap in another instance, for example in a test.
     */
    EventTimeUtil eventTimeUtil = new EventTimeUtil();

    /**
     * Spring calls each of these setters after construction; each one just stores its argument,
     * and the public methods dereference the stored values without checking them.
     */
    @Autowired
    public void setMarkManager(MarkManager markManager) {
        this.markManager = markManager;
    }

    @Autowired
    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    @Autowired
    public void setWalkDirect(WalkDirect walkDirect) {
        this.walkDirect = walkDirect;
    }

    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    /**
     * Convenience overload that fixes the unit type to ENTRY_POINT, so the logic id is read as an
     * entry point within the branch.
     */
    @Override
    public CfmResult createVisit(Integer branchId, Integer entryPointLogicId, VisitParameters params, TransferSortPolicy sortPolicy) throws QException {
        return createVisit(branchId, entryPointLogicId, params, sortPolicy, UnitType.ENTRY_POINT);
    }

    /**
     * Builds the unit id for whichever unit type is given, fills in a default sort policy, and
     * then hands VisitManager every VisitParameters field as a separate argument. For example,
     * createVisit(3, 12, params, null) reaches VisitManager with unit type ENTRY_POINT and
     * TransferSortPolicy.LAST.
     */
    @Override
    public CfmResult createVisit(Integer branchId, Integer logicId, VisitParameters params, TransferSortPolicy sortPolicy, UnitType unitType) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Create Visit, branch id {}, entry point id {}, parameters {}", new Object[]{branchId, logicId, params});
        }
        Long unitId = CommonUtil.createUnitId(branchId, logicId, unitType);
        // A null policy becomes LAST here only; transferVisitToQueue passes its sort policy
        // through untouched.
        if (sortPolicy == null) {
            sortPolicy = TransferSortPolicy.LAST;
        }
        // The event time is fetched fresh on each call and is scoped to the branch, so two
        // branches may stamp the same moment differently.
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        // params is dereferenced without a null check, so callers must always supply a
        // VisitParameters object.
        return visitManager.createVisit(eventTime, branchId, unitId, params.getServices(), params.getCustomers(),
                params.getParameters(), params.getUserId(), params.getDelay(), params.getAppointmentId(), sortPolicy, unitType);
    }

    /**
     * Creates a visit straight at a service point through a walk-direct session instead of
     * queueing it through VisitManager.createVisit. The session is started and the visit is called
     * with the same event time, so creation and call share one timestamp.
     */
    @Override
    public CfmResult createVisitAtServicePoint(Integer branchId, Integer servicePointLogicId, VisitParameters params) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Create Visit at Service Point, branch id {}, service point logic id {}, parameters {}", new Object[]{branchId, servicePointLogicId, params});
        }

        Long unitId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);

        // The session must be started before callNext; the session object carries the visit it
        // made into the later steps.
        WalkDirect.WalkDirectSession walkDirectSession = walkDirect.startWalkDirect(branchId, unitId, params, eventTime);
        walkDirectSession.callNext(eventTime);

        // The result is compiled from the session only after the call step, so it reflects both
        // the creation and the call.
        return walkDirectSession.compileResult();
    }

    /**
     * Records a visit that was created, called and ended in one go. The call is back-dated by
     * transactionTime, while the end is stamped with the real current time.
     */
    @Override
    public CfmResult createAndEndVisit(Integer branchId, Integer servicePointLogicId, VisitParameters visitParameters, Integer transactionTime) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Create and end visit, branch id {}, service point logic id {}, parameters {}, transaction time {}", new Object[]{branchId, servicePointLogicId, visitParameters, transactionTime});
        }
        // Only a single service is allowed here: a list of two services throws E5802, while one or
        // zero services go ahead.
        if (visitParameters.getServices().size() > 1) {
            throw new QException(QExceptionCode.E5802);
        }
        Long unitId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime currentTime = eventTimeUtil.getEventTime(branchManager, branchId);
        // currentTime is read once and used twice, as the base for the back-dated time and as the
        // end stamp, so both come from the same reading.
        EventTime backDatedEventTime = eventTimeUtil.getBackDatedTime(currentTime, transactionTime);
        WalkDirect.WalkDirectSession walkDirectSession = walkDirect.startWalkDirect(branchId, unitId, visitParameters, backDatedEventTime);
        walkDirectSession.callNext(backDatedEventTime);
        // end uses currentTime rather than the back-dated time; swapping these would record a
        // visit that ended before it was called.
        walkDirectSession.end(currentTime);

        return walkDirectSession.compileResult();
    }

    /**
     * Only the branch and service point are sent; which visit is served next is chosen inside
     * VisitManager.nextVisit.
     */
    @Override
    public CfmResult nextVisit(Integer branchId, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Next Visit, branch id {}, service point id {}", branchId, servicePointLogicId);
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.nextVisit(eventTime, branchId, servicePointId);
    }

    /**
     * Calls the visit tied to an appointment id at the given service point, stamped with the
     * branch's current event time.
     */
    @Override
    public CfmResult callAppointment(Integer branchId, Integer servicePointLogicId, Integer appointmentId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Call Appointment, branch id {}, service point id {}, appointment id {}", new Object[]{branchId, servicePointLogicId, appointmentId});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.callAppointment(eventTime, branchId, servicePointId, appointmentId);
    }

    /**
     * Picks a specific visit by its numeric id, in contrast to nextVisit, which lets VisitManager
     * choose.
     */
    @Override
    public CfmResult callVisit(Integer branchId, Integer servicePointLogicId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Call Visit, branch id {}, service point id {}, visit id {}", new Object[]{branchId, servicePointLogicId, visitId});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.callVisit(eventTime, branchId, servicePointId, visitId);
    }

    /**
     * Same as the overload above, but names the visit by its ticket string, and VisitManager
     * resolves which visit that means.
     */
    @Override
    public CfmResult callVisit(Integer branchId, Integer servicePointLogicId, String ticketId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Call Visit, branch id {}, service point id {}, ticket id {}", new Object[]{branchId, servicePointLogicId, ticketId});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime evenTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.callVisit(evenTime, branchId, servicePointId, ticketId);
    }

    /**
     * Calls and ends a visit that already exists, back-dating the call. Precondition: the visit
     * must hold a VISIT_CREATE event, since the result of getCreateVisitEvent is dereferenced
     * without a check.
     */
    @Override
    public CfmResult callAndEndVisit(Integer branchId, Integer servicePointLogicId, Long visitId, Integer transactionTime) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Call and end visit, branch id {}, service point logic id {}, visitId {}, transaction time {}", new Object[]{branchId, servicePointLogicId,
                    visitId, transactionTime});
        }

        Long unitId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        // The stored creation time anchors the cherry-pick session, so the session starts when the
        // visit was really created rather than now.
        EventTime createVisitTime = new EventTime(getCreateVisitEvent(visitId).getEventTime());
        EventTime currentTime = eventTimeUtil.getEventTime(branchManager, branchId);
        // Unlike createAndEndVisit, the back-dating also receives the visit's creation time, so
        // the computed call time can take the creation moment into account.
        EventTime backDatedEventTime = eventTimeUtil.getBackDatedTime(currentTime, transactionTime, createVisitTime);
        // startCherryPick takes the existing visit id, whereas startWalkDirect in the other flows
        // builds a new visit from parameters.
        WalkDirect.WalkDirectSession walkDirectSession = walkDirect.startCherryPick(branchId, unitId, visitId, createVisitTime);
        walkDirectSession.callNext(backDatedEventTime);
        // As in createAndEndVisit, the call is back-dated but the end is stamped with the real
        // current time.
        walkDirectSession.end(currentTime);

        return walkDirectSession.compileResult();
    }

    /**
     * Walks the visit's events in their stored order and returns the first one whose name equals
     * the VISIT_CREATE enum name. It returns null when there is none, and also when the event list
     * is empty.
     */
    private VisitEventJpa getCreateVisitEvent(Long visitId) throws QException {
        VisitJpa visit = visitManager.getVisit(visitId);

        for (VisitEventJpa event : visit.getVisitEvents()) {
            // The names are compared as strings, so a stored event name must match the enum
            // constant's name exactly, including case.
            if (event.getEventName().equals(VisitEventType.VISIT_CREATE.name())) {
                return event;
            }
        }
        return null;
    }

    /**
     * Takes a chosen visit from the service point's own pool instead of from a queue.
     */
    @Override
    public CfmResult callVisitFromServicePointPool(Integer branchId, Integer servicePointLogicId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Call Visit from Service Point Pool, branch id {}, service point id {}, visit id {}", new Object[]{branchId, servicePointLogicId, visitId});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime evenTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.callVisitFromServicePointPool(evenTime, branchId, servicePointId, visitId);
    }

    /**
     * userId names the pool owner whose pool holds the visit, while servicePointLogicId names the
     * point that calls it; the two are separate inputs.
     */
    @Override
    public CfmResult callVisitFromUserPool(Integer branchId, Integer servicePointLogicId, Integer userId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Call Visit from User Pool, branch id {}, service point id {}, user id {},  visit id {}", new Object[]{branchId, servicePointLogicId, userId, visitId});
        }

        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime evenTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.callVisitFromUserPool(evenTime, branchId, servicePointId, userId, visitId);
    }

    /**
     * Needs no visit id: VisitManager works out which visit to recall from the service point.
     */
    @Override
    public CfmResult recallVisit(Integer branchId, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Recall Visit, branch id {}, service point id {}", branchId, servicePointLogicId);
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.recallVisit(eventTime, branchId, servicePointId);
    }

    /**
     * Needs no unit id, only the branch and the visit.
     */
    @Override
    public CfmResult addCustomerToVisit(Integer branchId, Long visitId, Long customerId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Customer to Visit, branch id {}, visit id {}, customer id {}", new Object[]{branchId, visitId, customerId});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addCustomerToVisit(eventTime, branchId, visitId, customerId);
    }

    /**
     * Unlike addCustomerToVisit, this variant needs an entry point unit id, built here from
     * logicEntryPointId; the debug line does not log that id.
     */
    @Override
    public CfmResult addCustomerToQueuedVisit(Integer branchId, Long visitId, Long customerId, Integer logicEntryPointId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add customer to queued visit, branch id {}, visit id {}, customer id {}", new Object[]{branchId, visitId, customerId});
        }
        Long entryPointId = CommonUtil.createUnitId(branchId, logicEntryPointId, UnitType.ENTRY_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addCustomerToQueuedVisit(eventTime, branchId, visitId, customerId, entryPointId);
    }

    /**
     * Both the visit service id and the delivered service's orig id are forwarded to VisitManager
     * unchanged.
     */
    @Override
    public CfmResult addDeliveredService(Integer branchId, Long visitId, Long visitServiceId, Integer deliveredServiceOrigId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Delivered Service, branch id {}, visit id {}, visit service id {}, delivered service orig id {}", new Object[]{branchId, visitId, visitServiceId, deliveredServiceOrigId});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addDeliveredService(eventTime, branchId, visitId, visitServiceId, deliveredServiceOrigId);
    }

    /**
     * The mark is attached through the same addMarkById path that addMarkByName uses; the service
     * point logic id is not logged.
     */
    @Override
    public CfmResult addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Mark, branch id {}, visit id {}, mark id {}", new Object[]{branchId, visitId, markId});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addMarkById(eventTime, branchId, visitId, markId, servicePointId);
    }

    /**
     * Identifies the mark by type name plus code, with the lookup left to VisitManager.
     */
    @Override
    public CfmResult addMarkByCode(Integer branchId, Long visitId, String markTypeName, Integer code, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Mark, branch id {}, visit id {}, mark code {}", new Object[]{branchId, visitId, code});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addMarkByCode(eventTime, branchId, visitId, markTypeName, code, servicePointId);
    }

    /**
     * The overload is chosen by the second id's static type: an Integer mark type orig id lands
     * here, a String type name lands in the version above.
     */
    @Override
    public CfmResult addMarkByCode(Integer branchId, Long visitId, Integer markTypeOrigId, Integer code, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Mark, branch id {}, visit id {}, mark code {}", new Object[]{branchId, visitId, code});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addMarkByCode(eventTime, branchId, visitId, markTypeOrigId, code, servicePointId);
    }

    /**
     * Resolves the name to a MarkJpa first and then reuses the id path. The lookup runs before the
     * unit id and event time are built, and its result is used without a null check, so the name
     * must match a mark.
     */
    @Override
    public CfmResult addMarkByName(Integer branchId, Long visitId, String markName, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Mark, branch id {}, visit id {}, mark name {}", new Object[]{branchId, visitId, markName});
        }
        MarkJpa mark = markManager.getMarkByName(markName);
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addMarkById(eventTime, branchId, visitId, mark.getId(), servicePointId);
    }

    /**
     * Removes by the visit-mark link id, not by the mark's own id, so a visit holding the same
     * mark twice can lose one entry.
     */
    @Override
    public CfmResult removeMark(Integer branchId, Long visitId, Long visitMarkId, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Remove mark, branch id {}, visit id {}, visit mark id {}, service point {}", new Object[]{branchId, visitId, visitMarkId, servicePointLogicId});
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.removeMark(eventTime, branchId, visitId, visitMarkId, servicePointId);
    }

    /**
     * origin is sent as a unit type alone; no unit id is built for it.
     */
    @Override
    public CfmResult addService(Integer branchId, Long visitId, Integer serviceOrigId, UnitType origin) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add Service, branch id {}, visit id {}, service orig id {}", new Object[]{branchId, visitId, serviceOrigId});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addService(eventTime, branchId, visitId, serviceOrigId, origin);
    }

    @Override
    public CfmResult confirmVisit(Integer branchId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Confirm Visit, branch id {}, visit id {}", branchId, visitId);
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.confirmVisit(eventTime, branchId, visitId);
    }

    /**
     * Ends the current service by passing on to VisitManager.nextService with a null final
     * argument.
     */
    @Override
    public CfmResult endService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("End Service, branch id {}, visit id {}, service id {}", new Object[]{branchId, visitId, visitServiceId});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.nextService(eventTime, branchId, visitId, visitServiceId, null);
    }

    /**
     * Defaults byCustomer to false, so removals through this overload are not counted as
     * customer-initiated.
     */
    @Override
    public CfmResult removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType origin) throws QException {
        return removeVisit(branchId, visitId, logicUnitId, origin, false);
    }

    /**
     * Builds the unit id from the same origin it forwards, so the logic unit id is read as that
     * kind of unit.
     */
    @Override
    public CfmResult removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType origin, boolean byCustomer) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Remove Visit, branch id {}, visit id {}, origin {}", new Object[]{branchId, visitId, origin});
        }
        Long unitId = CommonUtil.createUnitId(branchId, logicUnitId, origin);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.removeVisit(eventTime, branchId, visitId, unitId, origin, byCustomer);
    }

    /**
     * The ticket variant uses origin only to build the unit id and forwards neither origin nor
     * byCustomer.
     */
    @Override
    public CfmResult removeVisit(Integer branchId, String ticketId, Integer logicUnitId, UnitType origin) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Remove Visit, branch id {}, ticket id {}", branchId, ticketId);
        }
        Long unitId = CommonUtil.createUnitId(branchId, logicUnitId, origin);
        EventTime evenTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.removeVisit(evenTime, branchId, ticketId, unitId);
    }

    /**
     * The event time comes from the source branch, taken from TransferParams, not from toBranchId,
     * so a transfer between branches is stamped with the source branch's time.
     */
    @Override
    public CfmResult transferVisitToServicePointPool(Integer toBranchId, Integer toServicePointId, UnitType origin, TransferParams parameter) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Transfer Visit to Service Point Pool, to branch id {}, to service point id {}, origin {}, parameters {}", new Object[]{toBranchId, toServicePointId,
                    origin, parameter});
        }
        // This is null when the origin is neither an entry point nor a service point, and the null
        // is passed on to VisitManager as the source unit.
        Long fromUnitId = getFromUnitId(origin, parameter);
        Integer fromBranchId = parameter.getFromBranchId();
        Long visitId = parameter.getVisitId();
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, fromBranchId);
        return visitManager.transferVisitToServicePointPool(eventTime, fromBranchId, fromUnitId, visitId, toBranchId, toServicePointId, origin);
    }

    /**
     * Follows the same source-side steps as the service point pool transfer, but the target is a
     * user id in the destination branch.
     */
    @Override
    public CfmResult transferVisitToUserPool(Integer toBranchId, Integer toUserId, UnitType origin, TransferParams parameter) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Transfer Visit to User Pool, to branch id {}, to user id {}, origin {}, parameters {}", new Object[]{toBranchId, toUserId, origin, parameter});
        }
        Long fromUnitId = getFromUnitId(origin, parameter);
        Integer fromBranchId = parameter.getFromBranchId();
        Long visitId = parameter.getVisitId();
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, fromBranchId);
        return visitManager.transferVisitToUserPool(eventTime, fromBranchId, fromUnitId, visitId, toBranchId, toUserId, origin);
    }

    @Override
    public CfmResult recycleVisit(Integer branchId, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Recycle Visit, branch id {}, service point id {}", branchId, servicePointLogicId);
        }
        Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.recycleVisit(eventTime, branchId, servicePointId);
    }

    @Override
    public CfmResult noShowVisit(Integer branchId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("No Show Visit, branch id {}, visit id {}", branchId, visitId);
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.noShowVisit(eventTime, branchId, visitId);
    }

    @Override
    public CfmResult endVisit(Integer branchId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("End Visit, branch id {}, visit id {}", branchId, visitId);
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.endVisit(eventTime, branchId, visitId, EndType.VISIT_END);
    }

    @Override
    public CfmResult serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Serve Service, branch id {}, visit id {}, service id {}", new Object[]{branchId, visitId, visitServiceId});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.serveService(eventTime, branchId, visitId, visitServiceId);
    }

    /**
     * sortPolicy and delay come straight from TransferParams and may reach VisitManager as null,
     * since no default is applied here, unlike createVisit.
     */
    @Override
    public CfmResult transferVisitToQueue(Integer toBranchId, Integer toQueueTemplateOrigId, UnitType origin, TransferParams parameter) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Transfer Visit to Queue, to branch id {}, to queue id {}, origin {}, parameters {}", new Object[]{toBranchId, toQueueTemplateOrigId, origin,
                    parameter});
        }
        Long fromUnitId = getFromUnitId(origin, parameter);
        Integer fromBranchId = parameter.getFromBranchId();
        Long visitId = parameter.getVisitId();
        TransferSortPolicy sortPolicy = parameter.getSortPolicy();
        Integer delay = parameter.getDelay();
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, fromBranchId);
        return visitManager.transferVisitToQueue(eventTime, fromBranchId, fromUnitId, visitId, toBranchId, toQueueTemplateOrigId, sortPolicy, delay, origin);
    }

    /**
     * Makes no event-time lookup, so parameter updates carry no timestamp from this layer.
     */
    @Override
    public CfmResult updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Update visit parameters, branch id {}, visit id {}", branchId, visitId);
        }
        return visitManager.updateVisitParameters(branchId, visitId, parameters);
    }

    /**
     * Maps the transfer origin to a source unit id. For example, origin ENTRY_POINT with
     * fromBranchId 3 and fromId 7 yields createUnitId(3, 7, ENTRY_POINT), the same form for
     * SERVICE_POINT yields a service point unit id, and any other origin, null included, yields
     * null.
     */
    private Long getFromUnitId(UnitType origin, TransferParams parameter) {
        Long unitId = null;
        if (origin == UnitType.ENTRY_POINT) {
            unitId = CommonUtil.createUnitId(parameter.getFromBranchId(), parameter.getFromId(), UnitType.ENTRY_POINT);
        } else if (origin == UnitType.SERVICE_POINT) {
            unitId = CommonUtil.createUnitId(parameter.getFromBranchId(), parameter.getFromId(), UnitType.SERVICE_POINT);
        }
        return unitId;
    }

    /**
     * Like updateVisitParameters, this gets no event time and forwards the raw service id and
     * origin.
     */
    @Override
    public CfmResult changeCurrentService(Integer branchId, Long visitId, Integer serviceId, UnitType origin) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Change current service, branch id {}, visit id {}, service id {}", new Object[]{branchId, visitId, serviceId});
        }
        return visitManager.changeCurrentService(branchId, visitId, serviceId, origin);
    }

    /**
     * unitId arrives as an already built Long and is not passed through createUnitId.
     * origin.name() is evaluated whenever debug logging is on, so origin must be non-null in that
     * case.
     */
    @Override
    public CfmResult addGenericVisitEvent(Integer branchId, Long unitId, Long visitId, String eventName, Map<String, String> parameters, UnitType origin) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add generic event, branch id {}, unit id {}, unit type {}, visit id {}, eventName {}", new Object[]{branchId, unitId, origin.name(), visitId,
                    eventName});
        }

        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addGenericVisitEvent(eventTime, branchId, unitId, visitId, eventName, parameters, origin);
    }

    /**
     * Posts an event with no unit: both the unit id and origin are sent as null.
     */
    @Override
    public CfmResult addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add generic event, branch id {}, visit id {}, eventName {}", new Object[]{branchId, visitId, eventName});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.addGenericVisitEvent(eventTime, branchId, null, visitId, eventName, parameters, null);
    }

    /**
     * Sets the outcome on a delivered-service entry, addressed by its own id.
     */
    @Override
    public CfmResult setOutcomeForDeliveredService(Integer branchId, Long visitId, Long visitDeliveredServiceId, Integer outcomeCode) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Set outcome for delivered service, branch id {}, visit id {}, delivered service id {}, outcome code {}", new Object[]{branchId, visitId,
                    visitDeliveredServiceId, outcomeCode});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.setOutcomeForDeliveredService(eventTime, branchId, visitId, visitDeliveredServiceId, outcomeCode);
    }

    /**
     * Sets the outcome on a visit service itself, not on a delivered service under it.
     */
    @Override
    public CfmResult setOutcomeForService(Integer branchId, Long visitId, Long visitServiceId, Integer outcomeCode) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Set outcome for delivered service, branch id {}, visit id {}, service id {}, outcome code {}", new Object[]{branchId, visitId,
                    visitServiceId, outcomeCode});
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.setOutcomeForService(eventTime, branchId, visitId, visitServiceId, outcomeCode);
    }

    /**
     * Delegates to VisitManager.startWrapup with the branch's current event time.
     */
    @Override
    public CfmResult startWrapUp(Integer branchId, Long visitId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Start wrap-up, branch id {}, visit id {}", branchId, visitId);
        }
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return visitManager.startWrapup(eventTime, branchId, visitId);
    }

    public void setEventTimeUtil(EventTimeUtil eventTimeUtil) {
        this.eventTimeUtil = eventTimeUtil;
    }
}
