/*
 * Serializes visit operations per branch and turns their outcomes into API objects and outgoing
 * events. Most mutating calls take the monitor returned by BranchSemaphoreMap for the branch (the
 * target branch for transfers) and run the matching VisitTransaction call while holding it. They
 * then build a UserStatus or Visit from the CfmResult and hand its events to CfmSendEventManager,
 * usually after the lock is released. Failures are handled in one of three ways: runtime caches
 * are evicted and the error is rethrown, the error becomes a UserStatus, or both. Several mark,
 * service and outcome operations run without the branch lock.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.displayqueue.BranchSemaphoreMap;
import com.raltarel.qp.jiql.core.cfm.transactions.VisitTransaction;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.connectors.transformers.VisitUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every public operation follows the same sequence: call the transaction, build the result object,
 * then send the events. Keep that order when adding operations, so no events are sent for a
 * transaction that failed.
 */
public class VisitBranchSemaphoreBean implements VisitBranchSemaphore {
    /**
     * The format is static, so the first lookup in getDateTimeFormat is shared by every instance
     * and is not reloaded afterwards. Setting it back to null makes the next call read the system
     * parameter again.
     */
    public static String dateTimeFormat = null;
    /**
     * Supplies one monitor object per branch id. Calls for the same branch that synchronize on it
     * run one at a time, while different branches can run in parallel.
     */
    private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();
    /**
     * Converts the CfmResult visit into the API Visit. It is created here by default and can be
     * replaced through the protected setter below.
     */
    private VisitUtil visitUtil = new VisitUtil();
    private CfmSendEventManager cfmSendEventManager;
    private VisitTransaction visitTransaction;
    private UserStatusManager userStatusManager;
    private ConfigurationManager configurationManager;
    private SystemParameterCache systemParameterCache;

    /**
     * The collaborators below are injected through setters. Each public operation dereferences one
     * or more of them, so all must be set before the first call.
     */
    @Autowired
    public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
        this.cfmSendEventManager = cfmSendEventManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Autowired
    public void setVisitTransaction(VisitTransaction visitTransaction) {
        this.visitTransaction = visitTransaction;
    }

    @Autowired
    public void setUserStatusManager(UserStatusManager userStatusManager) {
        this.userStatusManager = userStatusManager;
    }

    @Autowired
    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    /**
     * Replaces the default per-branch monitor source. Callers that lock through a different map
     * are not serialized against calls that use this one.
     */
    protected void setBranchSemaphoreMap(BranchSemaphoreMap branchSemaphoreMap) {
        this.branchSemaphoreMap = branchSemaphoreMap;
    }

    protected void setVisitUtil(VisitUtil visitUtil) {
        this.visitUtil = visitUtil;
    }

    /**
     * Delegates with a null unit type, which selects the four-argument transaction call in
     * createVisitAndSanitizeParameters.
     */
    @Override
    public Visit createVisit(Integer branchId, Integer entryPointId, VisitParameters params,
            TransferSortPolicy sortPolicy) throws QException {
        return createVisitAndSanitizeParameters(branchId, entryPointId, params, sortPolicy, null);
    }

    /**
     * A null unitType here behaves exactly like the overload without a unit type.
     */
    @Override
    public Visit createVisit(Integer branchId, Integer entryPointId, VisitParameters params,
            TransferSortPolicy sortPolicy, UnitType unitType) throws QException {
        return createVisitAndSanitizeParameters(branchId,
                entryPointId,
                params,
                sortPolicy,
                unitType);
    }

    /**
     * Cleans the parameters, runs the create inside the branch lock and builds the Visit while
     * still holding the lock. Events are sent only after the lock is released. On failure, caches
     * are evicted and the original exception propagates, so no events are sent.
     */
    private Visit createVisitAndSanitizeParameters(Integer branchId, Integer entryPointId, VisitParameters params,
            TransferSortPolicy sortPolicy, UnitType unitType) throws QException {
        // Sanitizing runs before the lock is taken, so HTML stripping does not hold up other calls
        // for the branch. It replaces the parameter map inside the caller's params object.
        VisitParameters sanitizedParameters = sannitizeVisitParameters(params);
        CfmResult cfmResult;
        Visit visit;
        // Different branch ids give different monitors, so creates in branch 1 and branch 2 can
        // run at the same time, but two creates in branch 1 cannot.
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                if (unitType != null) {
                    cfmResult = visitTransaction.createVisit(branchId,
                            entryPointId,
                            sanitizedParameters,
                            sortPolicy,
                            unitType);
                } else {
                    cfmResult = visitTransaction.createVisit(branchId,
                            entryPointId,
                            sanitizedParameters,
                            sortPolicy);
                }
            } catch (Throwable t) {
                // Cached runtime data for the branch is evicted because it may no longer match the
                // stored state after a failed transaction. The rethrow compiles as a QException or
                // unchecked throw, because nothing else can escape the try block.
                configurationManager.evictRuntimeCaches(branchId, t);
                throw t;
            }
            // Built inside the lock, from the same CfmResult that is later passed to sendEvents.
            visit = visitUtil.createVisit(cfmResult.getCurrentVisit(),
                    getDateTimeFormat(),
                    cfmResult.getNow(),
                    cfmResult.getTimeZone());
        }
        // Sending outside the synchronized block keeps event delivery from delaying other
        // operations on the same branch.
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return visit;
    }

    /**
     * Returns the same object it was given. When the parameter map is null or empty, the object is
     * left untouched, and params itself must not be null.
     */
    private VisitParameters sannitizeVisitParameters(VisitParameters params) {
        if (hasVisitParameters(params)) {
            Map<String, String> sanitizedParametersMap = getSanitizedMap(params.getParameters());
            // Swaps in a new HashMap instead of editing the original map, so the caller's old map
            // reference keeps its unsanitized values.
            params.setParameters(sanitizedParametersMap);
        }
        return params;
    }

    /**
     * Treats a null map and an empty map alike, so neither case reaches getSanitizedMap.
     */
    private boolean hasVisitParameters(VisitParameters params) {
        return params.getParameters() != null && !params.getParameters().isEmpty();
    }

    // Strips HTML markup from the values; keys are kept as given.
    private Map<String, String> getSanitizedMap(Map<String, String> mapToSanitize) {
        // Calls to getSanitizedMap come from createVisitAndSanitizeParameters and
        // updateVisitParameters, and both need a non-null map.
        Map<String, String> sanitizedMap = new HashMap<>();
        for (Map.Entry<String, String> entry : mapToSanitize.entrySet()) {
            // Jsoup returns only the text content, with entities decoded and whitespace collapsed.
            // For example, "<b>Ann</b>   &amp; Bo" becomes "Ann & Bo". The result is a HashMap, so
            // the input map's iteration order is not kept. Extraction is repeated until the value
            // no longer changes, so markup produced by decoding entities is stripped too.
            String sanitizedValue = entry.getValue();
            // Trace for the value "&amp;lt;i&amp;gt;x": the first pass gives "<i>x", the second
            // gives "x", and the third also gives "x", so the loop stops. An empty value stops
            // after one pass.
            String previousValue;
            do {
                previousValue = sanitizedValue;
                sanitizedValue = Jsoup.parse(previousValue).text();
            } while (!sanitizedValue.equals(previousValue));
            // Keys are copied unchanged. Two different keys therefore never merge, and the result
            // has the same number of entries as the input.
            String notSanitizedKey = entry.getKey();
            sanitizedMap.put(notSanitizedKey, sanitizedValue);
        }
        return sanitizedMap;
    }

    /**
     * Creates a visit directly at a service point and returns the resulting user state. A
     * QException is turned into a status by handleExceptionWhenCreatingUserStatus, and in that
     * case no events are sent.
     */
    @Override
    public UserStatus createVisitAtServicePoint(Integer branchId, Integer servicePointId, VisitParameters params)
            throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.createVisitAtServicePoint(branchId, servicePointId, params);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                // Returning from inside the synchronized block releases the lock. The events are
                // skipped because no CfmResult was produced.
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Creates and ends a visit in one transaction. The returned status is cleared of the visit,
     * because that visit has already ended.
     */
    @Override
    public UserStatus createAndEndVisit(Integer branchId, Integer servicePointId, VisitParameters visitParameters,
            Integer transactionTime) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.createAndEndVisit(branchId,
                        servicePointId,
                        visitParameters,
                        transactionTime);
                userStatus = userStatusManager.createUserState(cfmResult);
                // Runs after createUserState, so the status keeps its other fields but has neither
                // a visit nor a visit state.
                removeVisitFromUserState(userStatus);
            } catch (QException e) {
                // This path uses the single-argument eviction and catches only QException. Runtime
                // exceptions pass through without evicting caches.
                configurationManager.evictRuntimeCaches(branchId);
                // Unlike createUserState(branchId, e), this variant derives the visit state from
                // the error.
                return userStatusManager.createUserStatusDeriveVisitState(branchId, e);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Calls the next visit to the given service point. The status is built inside the lock so it
     * matches the state the call just produced.
     */
    @Override
    public UserStatus nextVisit(Integer branchId, Integer servicePointLogicId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.nextVisit(branchId, servicePointLogicId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Calls an appointment to the service point, with the same locking and error handling as
     * nextVisit.
     */
    @Override
    public UserStatus callAppointment(Integer branchId, Integer servicePointLogicId, Integer appointmentId)
            throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.callAppointment(branchId, servicePointLogicId, appointmentId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Calls a visit by its numeric id. A separate overload does the same by ticket id.
     */
    @Override
    public UserStatus callVisit(Integer branchId, Integer servicePointLogicId, Long visitId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.callVisit(branchId, servicePointLogicId, visitId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Looks the visit up by ticket id instead of visit id. Apart from that it behaves like the
     * Long overload.
     */
    @Override
    public UserStatus callVisit(Integer branchId, Integer servicePointLogicId, String ticketId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.callVisit(branchId, servicePointLogicId, ticketId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Calls a visit and ends it straight away. As in createAndEndVisit, the visit is cleared from
     * the returned status and only a QException leads to eviction.
     */
    @Override
    public UserStatus callAndEndVisit(Integer branchId, Integer servicePointLogicId, Long visitId,
            Integer transactionTime) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.callAndEndVisit(branchId,
                        servicePointLogicId,
                        visitId,
                        transactionTime);
                userStatus = userStatusManager.createUserState(cfmResult);
                removeVisitFromUserState(userStatus);
            } catch (QException e) {
                configurationManager.evictRuntimeCaches(branchId);
                return userStatusManager.createUserStatusDeriveVisitState(branchId, e);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Calls a visit from a service point pool, locking on the branch id passed in.
     */
    @Override
    public UserStatus callVisitFromServicePointPool(Integer branchId, Integer servicePointLogicId, Long visitId)
            throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.callVisitFromServicePointPool(branchId, servicePointLogicId, visitId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Runs without the branch lock, so it can interleave with locked operations on the same
     * branch. Here, events are sent before the status is built.
     */
    @Override
    public UserStatus recallVisit(Integer branchId, Integer servicePointLogicId) throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.recallVisit(branchId, servicePointLogicId);
        } catch (QException e) {
            // A QException becomes a UserStatus without evicting caches. Any other exception
            // propagates unchanged.
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        // The status is built after sendEvents, so it reflects the CfmResult even if delivering
        // events changes other state.
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Calls a visit from a user's pool, with the same locking and error handling as the service
     * point pool variant.
     */
    @Override
    public UserStatus callVisitFromUserPool(Integer branchId, Integer servicePointLogicId, Integer userId, Long visitId)
            throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.callVisitFromUserPool(branchId, servicePointLogicId, userId, visitId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Not synchronized. It shares the pattern of the operations below: a QException is converted
     * to a status, then events are sent, then the status is built.
     */
    @Override
    public UserStatus addCustomerToVisit(Integer branchId, Long visitId, Long customerId) throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addCustomerToVisit(branchId, visitId, customerId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    @Override
    public UserStatus addCustomerToQueuedVisit(Integer branchId, Long visitId, Long customerId, Integer entryPointId)
            throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addCustomerToQueuedVisit(branchId, visitId, customerId, entryPointId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * The transaction runs inside the branch lock, but the status is built after the lock is
     * released and after events are sent.
     */
    @Override
    public UserStatus addDeliveredService(Integer branchId, Long visitId, Long visitServiceId,
            Integer deliveredServiceOrigId) throws QException {
        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.addDeliveredService(branchId,
                        visitId,
                        visitServiceId,
                        deliveredServiceOrigId);
            } catch (QException e) {
                // No eviction happens here, unlike the locked call methods that use
                // handleExceptionWhenCreatingUserStatus.
                return userStatusManager.createUserState(branchId, e);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    @Override
    public UserStatus addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointLogicId)
            throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addMark(branchId, visitId, markId, servicePointLogicId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    @Override
    public UserStatus addMarkByName(Integer branchId, Long visitId, String markName, Integer servicePointLogicId)
            throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addMarkByName(branchId, visitId, markName, servicePointLogicId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    @Override
    public UserStatus removeMark(Integer branchId, Long visitId, Long visitMarkId, Integer servicePointLogicId)
            throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.removeMark(branchId, visitId, visitMarkId, servicePointLogicId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Adds a service to the visit without taking the branch lock. The origin is passed through
     * unchanged.
     */
    @Override
    public UserStatus addService(Integer branchId, Long visitId, Integer serviceOrigId, UnitType origin)
            throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addService(branchId, visitId, serviceOrigId, origin);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Overload keyed by the mark type name. The overload below takes the mark type's orig id
     * instead.
     */
    @Override
    public UserStatus addMarkByCode(Integer branchId, Long visitId, String markTypeName, Integer code,
            Integer servicePointLogicId) throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addMarkByCode(branchId, visitId, markTypeName, code, servicePointLogicId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    @Override
    public UserStatus addMarkByCode(Integer branchId, Long visitId, Integer markTypeOrigId, Integer code,
            Integer servicePointLogicId) throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.addMarkByCode(branchId, visitId, markTypeOrigId, code, servicePointLogicId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Not synchronized. A QException becomes the returned status, and only a successful call sends
     * events.
     */
    @Override
    public UserStatus confirmVisit(Integer branchId, Long visitId) throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.confirmVisit(branchId, visitId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Unlike the other unlocked operations, failures go through
     * handleExceptionWhenCreatingUserStatus, so caches are evicted and runtime exceptions are
     * rethrown.
     */
    @Override
    public UserStatus endService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        CfmResult cfmResult;
        try {
            cfmResult = visitTransaction.endService(branchId, visitId, visitServiceId);
        } catch (Throwable t) {
            return handleExceptionWhenCreatingUserStatus(branchId, t);
        }
        // The first event is tagged before sending. The same CfmResult, now modified, is then used
        // to build the status.
        cfmSendEventManager.sendEvents(branchId, enrichWithOpCode(cfmResult, "endService"));
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Delegates with byCustomer set to false.
     */
    @Override
    public void removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType origin) throws QException {
        removeVisit(branchId, visitId, logicUnitId, origin, false);
    }

    /**
     * Returns nothing. Every failure is rethrown after the branch caches are evicted, and events
     * are sent only on success.
     */
    @Override
    public void removeVisit(Integer branchId, Long visitId, Integer logicUnitId, UnitType origin, boolean byCustomer)
            throws QException {
        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.removeVisit(branchId, visitId, logicUnitId, origin, byCustomer);
            } catch (Throwable t) {
                // Evicts before rethrowing, so the next call for the branch reloads runtime data.
                configurationManager.evictRuntimeCaches(branchId, t);
                throw t;
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
    }

    /**
     * Removes by ticket id. The byCustomer flag is not passed to this transaction call.
     */
    @Override
    public void removeVisit(Integer branchId, String ticketId, Integer logicUnitId, UnitType origin) throws QException {
        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.removeVisit(branchId, ticketId, logicUnitId, origin);
            } catch (Throwable t) {
                configurationManager.evictRuntimeCaches(branchId, t);
                throw t;
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
    }

    /**
     * Locks on the destination branch id, so transfers are serialized with other work in the
     * target branch.
     */
    @Override
    public void transferVisitToServicePointPool(Integer toBranchId, Integer toServicePointId, UnitType origin,
            TransferParams parameter) throws QException {
        CfmResult cfmResult;
        // Only the target branch's monitor is held.
        synchronized (branchSemaphoreMap.getBranchSemaphore(toBranchId)) {
            try {
                cfmResult = visitTransaction.transferVisitToServicePointPool(toBranchId,
                        toServicePointId,
                        origin,
                        parameter);
            } catch (Throwable t) {
                configurationManager.evictRuntimeCaches(toBranchId, t);
                throw t;
            }
        }
        cfmSendEventManager.sendEvents(toBranchId, cfmResult);
    }

    /**
     * Same locking, eviction and event order as transferVisitToServicePointPool, but the target is
     * a user's pool.
     */
    @Override
    public void transferVisitToUserPool(Integer toBranchId, Integer toUserId, UnitType origin, TransferParams parameter)
            throws QException {
        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(toBranchId)) {
            try {
                cfmResult = visitTransaction.transferVisitToUserPool(toBranchId, toUserId, origin, parameter);
            } catch (Throwable t) {
                configurationManager.evictRuntimeCaches(toBranchId, t);
                throw t;
            }
        }
        cfmSendEventManager.sendEvents(toBranchId, cfmResult);
    }

    /**
     * Recycles the visit at the service point, with the same locking and error handling as
     * nextVisit.
     */
    @Override
    public UserStatus recycleVisit(Integer branchId, Integer servicePointLogicId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.recycleVisit(branchId, servicePointLogicId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (Throwable t) {
                return handleExceptionWhenCreatingUserStatus(branchId, t);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Shared failure path for the locked call operations and endService. Caches are evicted first,
     * whatever the type of the error.
     */
    private UserStatus handleExceptionWhenCreatingUserStatus(Integer branchId, Throwable e) throws QException {
        configurationManager.evictRuntimeCaches(branchId, e);
        // A QException turns into a normal return value carrying the error, so callers see a
        // status rather than an exception.
        if (e instanceof QException) {
            return userStatusManager.createUserState(branchId, (QException) e);
        } else if (e instanceof RuntimeException) {
            // A runtime exception is rethrown unchanged after eviction.
            throw (RuntimeException) e;
        }
        // Reached only when the error is neither a QException nor a RuntimeException, and the
        // caller then returns null.
        return null;
    }

    /**
     * Not synchronized. On success, events are sent before the status is built.
     */
    @Override
    public UserStatus noShowVisit(Integer branchId, Long visitId) throws QException {
        CfmResult cfmResult = null;
        try {
            cfmResult = visitTransaction.noShowVisit(branchId, visitId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Ends the visit inside the lock and clears the visit from the returned status. A QException
     * becomes a status without evicting caches.
     */
    @Override
    public UserStatus endVisit(Integer branchId, Long visitId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = visitTransaction.endVisit(branchId, visitId);
                userStatus = userStatusManager.createUserState(cfmResult);
                // The visit has ended, so leaving it in the status would report a visit the user
                // no longer has.
                removeVisitFromUserState(userStatus);
            } catch (QException e) {
                return userStatusManager.createUserState(branchId, e);
            }
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatus;
    }

    /**
     * Modifies the given status in place. Callers must pass a non-null status.
     */
    private static void removeVisitFromUserState(UserStatus userStatus) {
        userStatus.setVisitState(null);
        userStatus.setVisit(null);
    }

    /**
     * Tags the first event with "serveService" before sending, mirroring endService.
     */
    @Override
    public UserStatus serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        CfmResult cfmResult = null;
        try {
            cfmResult = visitTransaction.serveService(branchId, visitId, visitServiceId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        // The first event receives the origOperation parameter with the value "serveService".
        cfmSendEventManager.sendEvents(branchId, enrichWithOpCode(cfmResult, "serveService"));
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Modifies the CfmResult's first event in place and returns the same object for chaining. With
     * an empty event list nothing changes.
     */
    private CfmResult enrichWithOpCode(CfmResult cfmResult, String opCode) {
        if (!cfmResult.getEvents().isEmpty()) {
            // Only index 0 is tagged. For events [A, B], A gets origOperation and B does not.
            cfmResult.getEvents().get(0).setParameter("origOperation", opCode);
        }
        return cfmResult;
    }

    /**
     * Locks on the destination branch, evicts caches and rethrows on any failure, and sends events
     * only on success.
     */
    @Override
    public void transferVisitToQueue(Integer toBranchId, Integer toQueueTemplateOrigId, UnitType origin,
            TransferParams parameter) throws QException {
        CfmResult cfmResult = null;
        synchronized (branchSemaphoreMap.getBranchSemaphore(toBranchId)) {
            try {
                cfmResult = visitTransaction.transferVisitToQueue(toBranchId,
                        toQueueTemplateOrigId,
                        origin,
                        parameter);
            } catch (Throwable t) {
                configurationManager.evictRuntimeCaches(toBranchId, t);
                throw t;
            }
        }
        cfmSendEventManager.sendEvents(toBranchId, cfmResult);
    }

    /**
     * Sanitizes the new values, updates them inside the branch lock, and builds the Visit after
     * the lock is released. Unlike createVisit, this method never calls sendEvents, and a failure
     * propagates without eviction.
     */
    @Override
    public Visit updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters)
            throws QException {
        // Sanitizing runs outside the lock. Unlike createVisit, it does not check for null or
        // empty input.
        Map<String, String> sanitizedParameters = getSanitizedMap(parameters);

        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            cfmResult = visitTransaction.updateVisitParameters(branchId, visitId, sanitizedParameters);
        }

        // Built outside the lock, from the CfmResult returned by the update.
        return visitUtil.createVisit(cfmResult.getCurrentVisit(),
                getDateTimeFormat(),
                cfmResult.getNow(),
                cfmResult.getTimeZone());
    }

    /**
     * Loads the connector date-time format from the system parameters on first use and caches it
     * in the static field.
     */
    protected String getDateTimeFormat() throws QException {
        // Two threads can both find the field null and both load it. Each writes the same
        // parameter value.
        if (dateTimeFormat == null) {
            dateTimeFormat = systemParameterCache.getSystemParameter("general.connector.date.time.format").getValue();
        }
        return dateTimeFormat;
    }

    /**
     * Not synchronized. On success, events are sent before the status is built from the CfmResult.
     */
    @Override
    public UserStatus changeCurrentService(Integer branchId, Long visitId, Integer serviceId, UnitType origin)
            throws QException {
        CfmResult cfmResult = null;
        try {
            cfmResult = visitTransaction.changeCurrentService(branchId, visitId, serviceId, origin);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Builds the unit id from the branch id, logical unit id and origin inside the lock, then
     * records the named event.
     */
    @Override
    public void addGenericVisitEvent(Integer branchId, Integer unitLogicId, Long visitId, String eventName,
            Map<String, String> parameters, UnitType origin) throws QException {
        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            // Computed inside the lock, right before the transaction that uses it.
            Long unitId = CommonUtil.createUnitId(branchId, unitLogicId, origin);
            cfmResult = visitTransaction.addGenericVisitEvent(branchId, unitId, visitId, eventName, parameters, origin);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
    }

    /**
     * Variant without a unit. Exceptions propagate unhandled and no caches are evicted.
     */
    @Override
    public void addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters)
            throws QException {
        CfmResult cfmResult;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            cfmResult = visitTransaction.addGenericVisitEvent(branchId, visitId, eventName, parameters);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
    }

    /**
     * Not synchronized. A QException becomes a status, and otherwise events are sent and the
     * status is built.
     */
    @Override
    public UserStatus setOutcomeForDeliveredService(Integer branchId, Long visitId, Long visitDeliveredServiceId,
            Integer outcomeCode) throws QException {
        CfmResult cfmResult = null;
        try {
            cfmResult = visitTransaction.setOutcomeForDeliveredService(branchId,
                    visitId,
                    visitDeliveredServiceId,
                    outcomeCode);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Same flow as setOutcomeForDeliveredService, applied to a visit service id.
     */
    @Override
    public UserStatus setOutcomeForService(Integer branchId, Long visitId, Long visitServiceId, Integer outcomeCode)
            throws QException {
        CfmResult cfmResult = null;
        try {
            cfmResult = visitTransaction.setOutcomeForService(branchId, visitId, visitServiceId, outcomeCode);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }

    /**
     * Starts wrap-up without the branch lock. On success, events are sent before the status is
     * built.
     */
    @Override
    public UserStatus startWrapUp(Integer branchId, Long visitId) throws QException {
        CfmResult cfmResult = null;
        try {
            cfmResult = visitTransaction.startWrapUp(branchId, visitId);
        } catch (QException e) {
            return userStatusManager.createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);
        return userStatusManager.createUserState(cfmResult);
    }
}
