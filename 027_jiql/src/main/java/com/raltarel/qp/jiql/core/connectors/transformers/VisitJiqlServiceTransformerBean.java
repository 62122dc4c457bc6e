/*
 * Adapts the connector's visit operations to the internal visit, queue, session, service point and
 * work profile managers, and turns their results into connector DTOs. The remove operations run
 * the visit manager, publish the events from its CfmResult, and then build a UserStatus. Sorting
 * also builds a UserStatus but sends no events. If the manager throws QException, the status is
 * built from the branch's current session plus the exception, and no events are sent. Read-only
 * lookups map JPA entities or queue info to tiny DTOs using the branch time zone. The date-time
 * format is read once and kept in a static field shared by every instance.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VisitJiqlServiceTransformerBean implements VisitServiceTransformer {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Static and public, so all instances share one value and any code may preset it. While it is
     * null, the next getDateTimeFormat call reads the system parameter and stores it here.
     */
    public static String dateTimeFormat = null;
    /**
     * These three helpers are created per instance rather than injected, so they need no wiring.
     */
    private VisitUtil visitUtil = new VisitUtil();
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private EventTimeUtil eventTimeUtil = new EventTimeUtil();
    private ServicePointManager servicePointManager;
    private SessionManager sessionManager;
    private VisitManager visitManager;
    private WorkProfileManager workProfileManager;
    private BranchManager branchManager;
    private CfmSendEventManager cfmSendEventManager;
    private SystemParameterCache systemParameterCache;
    private QueueManager  queueManager;

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }

    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
        this.cfmSendEventManager = cfmSendEventManager;
    }
    
    @Autowired
    public void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}
    
    @Override
    public UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices, UnitType origin) throws QException
    {
        if (log.isDebugEnabled())
        {
            // The id string is only built when debug is on, because the loop costs time even if
            // the message is discarded.
            String serviceIds = "";
            for (Long serviceId : unservedServices.getUnservedServiceIds())
            {
                // Each id gets a trailing separator: ids 4 and 7 give "4, 7, ", and an empty list
                // gives an empty string.
                serviceIds += serviceId + ", ";
            }
            log.debug("Sort unserved services, branch id {}, visit id {}, unserved services {}", branchId, visitId, serviceIds);
        }

        CfmResult cfmResult = null;
        // A QException from sorting is not passed on; it is turned into a UserStatus carrying the
        // error. Building that status can still throw QException itself.
        try
        {
            cfmResult = visitManager.sortUnservedServices(branchId, visitId, unservedServices.getUnservedServiceIds(), origin);
        } catch (QException e)
        {
        	return createUserState(branchId, e);
        }

        // Unlike the remove operations, sorting sends no events before returning the status.
        return createUserState(cfmResult);
    }

    @Override
    public Visit getCurrentVisit(Integer branchId) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Get Current Visit, branch id {}", branchId);
        }

        CfmResult cfmResult = visitManager.getCurrentVisit(branchId);
        // The current time and time zone come from the same CfmResult, so visit times are rendered
        // against the manager's clock and the branch zone.
        return visitUtil.createVisit(cfmResult.getCurrentVisit(), getDateTimeFormat(), cfmResult.getNow(), cfmResult.getTimeZone());
    }

    @Override
    public List<TinyVisitInQueue> getVisitsInServicePointPool(Integer branchId, Integer servicePointId) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Get Visits in Service Point Pool, branch id {}, service point id {}", branchId, servicePointId);
        }

        // The pool id is computed from branch and service point and then looked up like any queue,
        // so pool visits arrive as VisitInfoInQueue entries.
        Long servicePointPoolId = CommonUtil.calculateServicePointPoolId(branchId, servicePointId);
        List<VisitInfoInQueue> visits = visitManager.getTinyVisitsInQueue(branchId, servicePointPoolId);

        return VisitUtil.createTinyVisitsInQueue(visits, branchManager.getTimeZoneForBranch(branchId));
    }

    @Override
    public List<TinyVisitInQueue> getVisitsInUserPool(Integer branchId, Integer userId) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Get Visits in Service Point Pool, branch id {}, user id {}", branchId, userId);
        }

        // User pools use their own id calculation but the same queue lookup as service point
        // pools.
        Long userPoolId = CommonUtil.calculateUserPoolId(branchId, userId);
        List<VisitInfoInQueue> visits = visitManager.getTinyVisitsInQueue(branchId, userPoolId);

        return VisitUtil.createTinyVisitsInQueue(visits, branchManager.getTimeZoneForBranch(branchId));
    }

    /**
     * A null or empty appointment string leaves the TinyVisit's appointment time untouched instead
     * of setting a blank value.
     */
    private void setAppointmentTime(TinyVisit tv, String apppointmentTimeStr) {
        if(apppointmentTimeStr != null && !apppointmentTimeStr.equals("")){
            tv.setAppointmentTime(apppointmentTimeStr);
        }
    }

    @Override
    public UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId, UnitType origin) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Remove Service, branch id {}, visit id {}, visit service id {}", branchId, visitId, visitServiceId);
        }

        CfmResult cfmResult = null;
        try
        {
            cfmResult = visitManager.removeService(branchId, visitId, visitServiceId, origin);
        } catch (QException e)
        {
        	return createUserState(branchId, e);
        }
        // Events are sent only after the removal succeeded. If sending throws, the exception
        // propagates and no UserStatus is returned.
        cfmSendEventManager.sendEvents(branchId, cfmResult);

        return createUserState(cfmResult);
    }

    @Override
    public UserStatus removeDeliveredService(Integer branchId, Long visitId, Long visitDeliveredServiceId, UnitType origin) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Remove Delivered Service, branch id {}, visit id {}, visit delivered service id {}", branchId, visitId, visitDeliveredServiceId);
        }

        CfmResult cfmResult = null;
        try
        {
            cfmResult = visitManager.removeDeliveredService(branchId, visitId, visitDeliveredServiceId, origin);
        } catch (QException e)
        {
        	return createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);

        return createUserState(cfmResult);
    }

    @Override
    public UserStatus removeCustomerFromVist(Integer branchId, Long visitId, Long customerId) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Remove Customer from Visit, branch id {}, visit id {}, customer id {}", branchId, visitId, customerId);
        }

        CfmResult cfmResult = null;
        try
        {
            cfmResult = visitManager.removeCustomerFromVisit(branchId, visitId, customerId);
        } catch (QException e)
        {
        	return createUserState(branchId, e);
        }
        cfmSendEventManager.sendEvents(branchId, cfmResult);

        return createUserState(cfmResult);
    }

    @Override
    public List<VisitEvent> getVisitHistory(Integer branchId, Long visitId) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Get Visit history, branch id {}, visit id {}", branchId, visitId);
        }

        List<VisitEventJpa> visitEvents = visitManager.getVisitHistory(branchId, visitId);
        return createVisitEvents(visitEvents);
    }

    /**
     * Builds one VisitEvent per JPA event in input order; an empty list gives an empty list. Each
     * event's time string is parsed by TimeUtilV2 and converted to a GregorianCalendar, and
     * parameters are copied from the entity.
     */
    protected List<VisitEvent> createVisitEvents(List<VisitEventJpa> visitEvents) {
        List<VisitEvent> connectorVisitEvents = new ArrayList<>();

        for (VisitEventJpa visitEvent : visitEvents)
        {
            VisitEvent connectorVisitEvent = new VisitEvent();

            connectorVisitEvent.setId(visitEvent.getId());
            connectorVisitEvent.setUnitId(visitEvent.getUnitId());
            connectorVisitEvent.setUnitType(visitEvent.getUnitType());
            connectorVisitEvent.setEventName(visitEvent.getEventName());
            connectorVisitEvent.setEventTime(timeUtilV2.parseToDateTime(visitEvent.getEventTime()).toGregorianCalendar());
            connectorVisitEvent.setUserId(visitEvent.getUserId());
            connectorVisitEvent.setParametersWithSerializables(visitEvent.copyParameters());

            connectorVisitEvents.add(connectorVisitEvent);
        }

        return connectorVisitEvents;
    }

    @Override
    public List<TinyVisit> findVisits(Integer branchId, Map<String, List<String>> parameters) throws QException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Find Visits, branch id {}, parameters {}", branchId, parameters);
        }
        // The branch's event time, derived through the branch manager, is the reference time
        // passed to the visit search.
        EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);

        List<VisitJpa> visits = visitManager.findVisits(branchId, eventTime.getEventTime(), parameters);
        List<TinyVisit> tinyVisits = new ArrayList<TinyVisit>();
        for (VisitJpa visit : visits)
        {
            TinyVisit tv = new TinyVisit();
            tv.setTicketId(visit.getTicketId());
            tv.setVisitId(visit.getId());
            // Waiting times are read from the visit's parameter map and cast to Integer, so a
            // value stored under these keys with another type fails with ClassCastException.
            tv.setWaitingTime((Integer)visit.getParameter("waitingTime"));
            tv.setTotalWaitingTime((Integer)visit.getParameter("totWaitTime"));
            tv.setAppointmentId(visit.getAppointmentId());
            setAppointmentTime(tv, visit.getAppointmentStartTime());
            tinyVisits.add(tv);
        }

        return tinyVisits;
    }

    /**
     * Only fields still null are filled, and only when a session exists. Without a session the
     * result is left as it is, and values already supplied by the manager are never overwritten.
     */
    private void updateCfmResult(CfmResult cfmResult) throws QException {

        if (cfmResult.getSession() != null) {
            if (cfmResult.getServicePoint() == null)
                cfmResult.setServicePoint(getTinyServicePoint(cfmResult.getSession()));
            if (cfmResult.getWorkProfile() == null)
                cfmResult.setWorkProfile(getTinyWorkProfile(cfmResult.getSession()));
            if (cfmResult.getCurrentVisit() == null)
                cfmResult.setCurrentVisit(getVisit(cfmResult.getSession()));
        }
    }

    /**
     * A session without a visit id yields null instead of a manager lookup. The two helpers below
     * follow the same rule for service point and work profile.
     */
    private VisitJpa getVisit(SessionJpa session) throws QException {
        if (session.getVisitId() != null)
            return visitManager.getVisit(session.getVisitId());
        else return null;
    }

    private ServicePointJpa getTinyServicePoint(SessionJpa session) throws QException {
        if (session.getServicePointId() != null)
            return servicePointManager.getTinyServicePoint(session.getServicePointId());
        else return null;
    }

    private WorkProfileJpa getTinyWorkProfile(SessionJpa session) throws QException {
        if (session.getWorkProfileId() != null)
            return workProfileManager.getTinyWorkProfile(session.getWorkProfileId());
        else return null;
    }

    /**
     * Error path: the session is fetched without validation, so a status can still be built after
     * the failed call. The result starts from that session alone and is completed by
     * updateCfmResult.
     */
    protected UserStatus createUserState(Integer branchId, QException e) throws QException {
        SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);

        CfmResult cfmResult = new CfmResult(session);
        updateCfmResult(cfmResult);

        return UserStatusUtil.createUserStatus(cfmResult, e, getDateTimeFormat());
    }

    /**
     * Success path: the manager's result is completed from its session before being turned into a
     * UserStatus.
     */
    protected UserStatus createUserState(CfmResult cfmResult) throws QException {
        updateCfmResult(cfmResult);
        return UserStatusUtil.createUserStatus(cfmResult, getDateTimeFormat());
    }

    private String getDateTimeFormat() throws QException {
        if (dateTimeFormat == null) {
            // The parameter lookup happens only while the static field is null. After the first
            // success, later changes to the parameter are not seen unless dateTimeFormat is set
            // back to null.
            dateTimeFormat = systemParameterCache.getSystemParameter("general.connector.date.time.format").getValue();
        }
        return dateTimeFormat;
    }

    @Override
    public Visit getVisit(Integer branchId, Long visitId) throws QException {
        if (log.isDebugEnabled())
        {
            log.debug("Get Visit, branch id {}, visit id {}", branchId, visitId);
        }

        // Same conversion as getCurrentVisit, but the visit is chosen by id rather than by the
        // branch's current session.
        CfmResult cfmResult = visitManager.getVisitById(branchId, visitId);
        return visitUtil.createVisit(cfmResult.getCurrentVisit(), getDateTimeFormat(), cfmResult.getNow(), cfmResult.getTimeZone());
    }

	@Override
	public List<TinyVisitInQueue> getTinyVisitsForWorkProfile(Integer branchId, Integer workProfileId) throws QException {
		log.debug("Get Visits, branch id {}, work profile id {}", branchId, workProfileId);
        
		List<QueueInfo> queuesInfo = queueManager.getQueuesForWorkProfile(branchId, workProfileId);
		
		List<VisitInfoInQueue> visits = new ArrayList<VisitInfoInQueue>();
		// Visits from each queue of the work profile are concatenated in the order the queues are
		// returned. No deduplication happens here, and no queues gives an empty list.
		for (QueueInfo queueInfoItem: queuesInfo) {
			Integer queueTemplateId = queueInfoItem.getId();
			
			List<VisitInfoInQueue> tinyVisitsInQueue = visitManager.getTinyVisitsInQueue(branchId, queueTemplateId);
			visits.addAll(tinyVisitsInQueue);
		}
		
        return VisitUtil.createTinyVisitsInQueue(visits, branchManager.getTimeZoneForBranch(branchId));	
	}

	@Override
	public Map<Long, VisitStatus> getVisitsOnBranch(Integer branchId) throws QException {
		// The manager's map of visit id to status is returned directly, with no conversion or
		// logging.
		return visitManager.getVisitStatusesOnBranch(branchId);
	}
	
}
