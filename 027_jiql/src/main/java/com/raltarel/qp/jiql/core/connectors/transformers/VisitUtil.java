package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitDeliveredService;
import com.raltarel.qp.api.connectors.dto.VisitMark;
import com.raltarel.qp.api.connectors.dto.VisitOutcome;
import com.raltarel.qp.api.connectors.dto.VisitService;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.VisitManagerUtil;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManagerUtil;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Builds connector DTOs from Jiql Server visit entities. The static TimeUtilV2 is shared by all
 * instances and by the static helpers.
 */
public class VisitUtil {

    private VisitManagerUtil vmu = new VisitManagerUtil();
    private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Create a complete Connector Visit object from a Jiql Server Visit
     * object, using the supplied formatting and time.
     * 
     * @param jiqlVisit The Jiql Server Visit.
     * @param dateTimeFormat A string describing a format for timestamps in the generated Connector Visit.
     * @param nowInbranchTimeZone current time inside branch time zone
     * @param timeZone - Branch time zone
     * @return A new Connector Visit object containing the visit data from the
     *         Jiql Server Visit.
     */
    public Visit createVisit(VisitJpa jiqlVisit, String dateTimeFormat, DateTime nowInbranchTimeZone, String timeZone) {

        Visit connectorVisit = new Visit();
        connectorVisit.setId(jiqlVisit.getId());
        connectorVisit.setTicketId(jiqlVisit.getTicketId());
        connectorVisit.setChecksum(jiqlVisit.getChecksum());

        connectorVisit.setCustomerIds(jiqlVisit.getCustomerIdList());

        /* Copy all visit events */
        List<VisitEventJpa> visitEvents = new ArrayList<VisitEventJpa>();
        visitEvents.addAll(jiqlVisit.getVisitEvents());

        Map<Long, VisitService> visitServiceMap = new HashMap<Long, VisitService>();
        Map<Long, VisitDeliveredService> visitDeliveredServiceMap = new HashMap<Long, VisitDeliveredService>();

        /* The services have to be created first, since the delivered
         * services and outcomes created after refer to them.
         * */
        for (VisitEventJpa visitEvent : visitEvents) {
            VisitUtil.createVisitService(visitServiceMap, visitEvent, dateTimeFormat);
            VisitUtil.addVisitMark(connectorVisit, visitEvent, dateTimeFormat);
        }

        /* Create delivered services */
        for (VisitEventJpa visitEvent : visitEvents) {
            // Delivered services attach to their parent by looking up the parent event id in
            // visitServiceMap. This pass therefore needs the first pass complete, whatever order
            // the events come in.
            VisitUtil.createVisitDeliveredService(visitServiceMap, visitDeliveredServiceMap, visitEvent, dateTimeFormat);
        }

        /* Create outcomes */
        for (VisitEventJpa visitEvent : visitEvents) {
            // An outcome's parent may be a service or a delivered service, so both maps must be
            // filled before this pass.
            VisitUtil.createVisitOutcome(visitServiceMap, visitDeliveredServiceMap, visitEvent, dateTimeFormat);
        }

        /*Add services to the visit  */
        addVisitServiceToService(jiqlVisit, connectorVisit, visitServiceMap);

        /* Set the status of the different options for a visit */
        setRecycleAllowed(jiqlVisit, connectorVisit);

        connectorVisit.setRecallAllowed(VisitManagerUtil.recallAllowed(jiqlVisit));
        connectorVisit.setNoshowAllowed(VisitManagerUtil.noshowAllowed(jiqlVisit));

        /* Add information about waiting time to the Connector Visit */
        Serializable waitingTimePrm = jiqlVisit.getParameter("waitingTime");
        if (null != waitingTimePrm) {
            // This writes the new total back onto jiqlVisit itself, so every call made while
            // waitingTime is set adds that wait to totWaitTime again. The read below then picks up
            // the updated value.
            jiqlVisit.setParameter("totWaitTime", getTotalWaitingTime(jiqlVisit.getParameter("totWaitTime"), (Integer) waitingTimePrm));
            connectorVisit.setWaitingTime((Integer) waitingTimePrm);
        }
        Serializable totWaitingTimePrm = jiqlVisit.getParameter("totWaitTime");
        if (null != totWaitingTimePrm) {
            connectorVisit.setTotalWaitingTime((Integer) totWaitingTimePrm);
        }
        setTimeSinceCalled(jiqlVisit, nowInbranchTimeZone, connectorVisit, timeZone);

        /* Add all visit parameters */
        addVisitParameters(connectorVisit, jiqlVisit);

        /* Add Appointment Info */
        addAppointmentInfo(connectorVisit, jiqlVisit);
        // Keeps characters 11 to 18 of the formatted time. For a yyyy-MM-dd HH:mm:ss layout, that
        // is the HH:mm:ss part. A string shorter than 19 characters makes substring throw.
        connectorVisit.setBranchCurrentTime(timeUtilV2.formatAsString(nowInbranchTimeZone).substring(11, 19));

        return connectorVisit;
    }

    /**
     * Sets the recycle allowed visit state based on the visit and if the visit does not exceed maxRecycles.
     *
     * @param jiqlVisit Jiql Visit to check if is recyclable
     * @param connectorVisit Connector Visit to set the recycle allowed visit state on
     */
    private void setRecycleAllowed(VisitJpa jiqlVisit, Visit connectorVisit) {
        boolean recycledAllowed = VisitManagerUtil.recycleAllowed(jiqlVisit);
        // The cap is checked only once the visit has been recycled at least once. Recycling is
        // refused only when the count equals maxRecycles exactly. In that case maxRecycles must be
        // set, because unboxing a missing value throws NullPointerException.
        if (recycledAllowed && jiqlVisit.getRecycled() > 0) {
            int maxRecycles = (Integer) jiqlVisit.getParameter("maxRecycles");
            if (jiqlVisit.getRecycled() == maxRecycles) {
                recycledAllowed = false;
            }
        }
        connectorVisit.setRecycleAllowed(recycledAllowed);
    }

    /**
     * Set time since called for a visit.
     * We handle the situation where we get the call time in a more recent time than we have
     * @param jiqlVisit - visit
     * @param nowInbranchTimeZone - branch current time
     * @param connectorVisit - connector visit
     * @param timezone - branch time zone
     */
    private void setTimeSinceCalled(VisitJpa jiqlVisit, DateTime nowInbranchTimeZone, Visit connectorVisit, String timezone) {
        String callTime = jiqlVisit.getCallTime();
        if (callTime != null) {
            String now = timeUtilV2.formatAsString(nowInbranchTimeZone);
            // The two timestamps are compared as text, which orders them correctly only while both
            // share the same fixed-width layout. If the call lies after the supplied time, the
            // elapsed time is measured against the live clock in the branch zone instead.
            if (now.compareTo(callTime) < 0) {
                // the call time is more recent than the supplied current time
                now = timeUtilV2.getCurrentTimeAsString(timezone);
            }
            // Integer division by 1000 drops the remainder, so a duration of 90500 becomes 90.
            Long transactionTime = timeUtilV2.calculateDuration(callTime, now) / 1000;
            connectorVisit.setTimeSinceCalled(transactionTime.intValue());
        }
        else {
            // Without a call time, time since called is reported as 0.
            connectorVisit.setTimeSinceCalled(0);
        }
    }

    /**
     * Gets the total waiting time.
     *
     * @param totalWaitingTimeSer total WaitingTime where saved in the visit
     * @param waitingTime the new waitingTime
     * @return the total waiting time
     */
    private static Integer getTotalWaitingTime(Serializable totalWaitingTimeSer, Integer waitingTime) {
        Integer totalWaitingTime = waitingTime;
        if (totalWaitingTimeSer != null) {
            totalWaitingTime = (Integer) totalWaitingTimeSer + waitingTime;
        }
        return totalWaitingTime;
    }

    /**
     * Gets the appointmentId and sets it,
     * if no appointment exist on the visit, the id returned will be null.
     * Also gets the appointment start time and sets it
     *
     * @param connectorVisit the connector visit to set the appointmentId and startTime.
     * @param jiqlVisit The Jiql Server Visit
     */
    private static void addAppointmentInfo(Visit connectorVisit, VisitJpa jiqlVisit) {
        connectorVisit.setAppointmentId(jiqlVisit.getAppointmentId());

        // An empty start time counts as no appointment time, and the field is then left unset.
        if (jiqlVisit.getAppointmentStartTime() != null && !jiqlVisit.getAppointmentStartTime().equals("")) {
            connectorVisit.setAppointmentTime(jiqlVisit.getAppointmentStartTime());
        }
    }

    /**
     * Gets currently served service, served and unserved services and adds them to connectorVisit.
     *
     * @param jiqlVisit The Jiql Server Visit
     * @param connectorVisit The Connector Visit
     * @param visitServiceMap Visit Services created for Connector Visit
     */
    protected static void addVisitServiceToService(VisitJpa jiqlVisit, Visit connectorVisit, Map<Long, VisitService> visitServiceMap) {
        /* Set the current service */
        connectorVisit.setCurrentVisitService(visitServiceMap.get(jiqlVisit.getCurrentServiceId()));
        /* Add served and unserved services */
        if (jiqlVisit.getServedServiceIdList() != null) {
            // These ids are service event ids, matching the visitServiceMap keys set in
            // createVisitService.
            for (Long servedServiceId : jiqlVisit.getServedServiceIdList()) {
                VisitService visitService = visitServiceMap.get(servedServiceId);
                connectorVisit.addServedVisitService(visitService);
            }
        }

        if (jiqlVisit.getUnservedServiceIdList() != null) {
            for (Long unservedServiceId : jiqlVisit.getUnservedServiceIdList()) {
                VisitService visitService = visitServiceMap.get(unservedServiceId);
                connectorVisit.addUnServedVisitService(visitService);
            }
        }
    }

    /**
     * Creates VisitService from a VisitEventJpa adds them to VisitServiceMap
     *
     * @param visitServiceMap Visit Services created for Connector Visit
     * @param visitEvent the event to create visit from
     * @param dateTimeFormat the dateTime format to use
     */
    protected static void createVisitService(Map<Long, VisitService> visitServiceMap, VisitEventJpa visitEvent, String dateTimeFormat) {
        if (visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name()) ||
                visitEvent.getEventName().equals(VisitEventType.ADD_SERVICE.name())) {
            VisitService visitService = new VisitService();
            visitService.setId(visitEvent.getId());
            visitService.setEventTime(getConnectorDateFormat(visitEvent.getEventTime(), dateTimeFormat));
            visitService.setServiceId((Integer) visitEvent.getParameter("serviceOrigId"));
            visitService.setServiceInternalName((String) visitEvent.getParameter("serviceIntName"));
            visitService.setServiceExternalName((String) visitEvent.getParameter("serviceExtName"));
            visitService.setDeliveredServiceExists(doesDeliveredServiceExist(visitEvent));
            visitService.setOutcomeExists(doesOutcomeExist(visitEvent));
            // Keyed by the event's own id. Delivered-service and outcome events refer to this id
            // as their parent, and the visit's current, served and unserved service ids are looked
            // up against the same keys.
            visitServiceMap.put(visitService.getId(), visitService);
        }
    }

    /**
     * Checks if outcome exists on a visit event.
     *
     * @param visitEvent Event to check if has outcome
     * @return true if the event has outcome, otherwise false
     */
    protected static Boolean doesOutcomeExist(VisitEventJpa visitEvent) {
        // Only the presence of the outcome parameter counts; its value is not examined.
        Object obj = visitEvent.getParameter("outcome");
        if (obj != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks if deliveredService exists on a visit event.
     *
     * @param visitEvent Event to check if has deliveredService
     * @return true if the event has deliveredService, otherwise false
     */
    protected static Boolean doesDeliveredServiceExist(VisitEventJpa visitEvent) {
        Object obj = visitEvent.getParameter("deliveredServiceStatus");
        if (obj != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates VisitDeliveredService from a VisitEventJpa, adds it to its parent VisitService
     * and to visitDeliveredServiceMap
     *
     * @param visitServiceMap Visit Services created for Connector Visit
     * @param visitDeliveredServiceMap delivered Visit Services created for Connector Visit
     * @param visitEvent the event to create deliveredVisit from
     * @param dateTimeFormat the dateTime format to use
     */
    protected static void createVisitDeliveredService(Map<Long, VisitService> visitServiceMap, Map<Long, VisitDeliveredService> visitDeliveredServiceMap,
                                                      VisitEventJpa visitEvent, String dateTimeFormat) {
        // A removed flag of null counts as removed; only an explicit FALSE lets the event through.
        // Because a skipped delivered service never enters the map, an outcome attached to it is
        // later dropped.
        if (visitEvent.getEventName().equals(VisitEventType.ADD_DELIVERED_SERVICE.name()) &&
                Boolean.FALSE.equals(visitEvent.isRemoved())) {

            VisitDeliveredService visitDeliveredService = new VisitDeliveredService();
            visitDeliveredService.setId(visitEvent.getId());
            visitDeliveredService.setEventTime(getConnectorDateFormat(visitEvent.getEventTime(), dateTimeFormat));
            Integer deliveredServiceId = (Integer) visitEvent.getParameter("deliveredServiceOrigId");
            String deliveredServiceName = (String) visitEvent.getParameter("deliveredServiceName");
            visitDeliveredService.setDeliveredServiceId(deliveredServiceId);
            visitDeliveredService.setDeliveredServiceName(deliveredServiceName);
            visitDeliveredService.setOutcomeExists(doesOutcomeExist(visitEvent));
            // The parent must be a VISIT_CREATE or ADD_SERVICE event, since only those are keyed
            // in visitServiceMap. Any other parent gives null here.
            VisitService visitService = visitServiceMap.get(visitEvent.getParent().getId());
            visitService.addVisitDeliveredService(visitDeliveredService);
            visitDeliveredServiceMap.put(visitDeliveredService.getId(), visitDeliveredService);
        }
    }

    /**
     * Creates visit outcome from the VisitEventJpa and then adds it to a VisitService or
     * VisitDeliveredService.
     *
     * @param visitServiceMap Visit Services created for Connector Visit
     * @param visitDeliveredServiceMap delivered Visit Services created for Connector Visit
     * @param visitEvent the event to create the outcome from
     * @param dateTimeFormat the dateTime format to use
     */
    protected static void createVisitOutcome(Map<Long, VisitService> visitServiceMap, Map<Long, VisitDeliveredService> visitDeliveredServiceMap,
                                             VisitEventJpa visitEvent, String dateTimeFormat) {
        if (visitEvent.getEventName().equals(VisitEventType.SET_OUTCOME.name())) {
            VisitOutcome visitOutcome = new VisitOutcome();
            visitOutcome.setId(visitEvent.getId());
            visitOutcome.setEventTime(getConnectorDateFormat(visitEvent.getEventTime(), dateTimeFormat));
            Integer outcomeId = (Integer) visitEvent.getParameter("outcome");
            String outcomeName = (String) visitEvent.getParameter("outcomeName");
            Integer outcomeCode = (Integer) visitEvent.getParameter("outcomeCode");
            visitOutcome.setOutcomeId(outcomeId);
            visitOutcome.setOutcomeName(outcomeName);
            visitOutcome.setOutcomeCode(outcomeCode);
            addVisitOutcomeToServiceOrDeliveredService(visitServiceMap, visitDeliveredServiceMap, visitOutcome, visitEvent.getParent().getId());
        }
    }

    /**
     * Adds VisitOutcome to visitService or visitDeliveredService depending on parentId
     * the place where the VisitOutcome is added is also the place where the VisitOutcome is
     * retrieved from.
     *
     * @param visitServiceMap Visit Services created for Connector Visit
     * @param visitDeliveredServiceMap delivered Visit Services created for Connector Visit
     * @param visitOutcome the outcome to add
     * @param parentId ID of the VisitService or VisitDeliveredService to add the outcome to
     */
    protected static void addVisitOutcomeToServiceOrDeliveredService(Map<Long, VisitService> visitServiceMap, Map<Long, VisitDeliveredService> visitDeliveredServiceMap,
                                                                     VisitOutcome visitOutcome, Long parentId) {
        // Both maps are keyed by event id, so a parent id matches at most one of them. If neither
        // map holds the parent, the outcome is dropped without error. A later SET_OUTCOME event
        // for the same parent replaces the earlier one, so the last in event order wins.
        VisitService visitService = visitServiceMap.get(parentId);
        if (visitService != null) {
            visitService.setVisitOutcome(visitOutcome);
        } else {
            VisitDeliveredService visitDeliveredService = visitDeliveredServiceMap.get(parentId);
            if (visitDeliveredService != null) {
                visitDeliveredService.setVisitOutcome(visitOutcome);

            }
        }
    }

    /**
     * Creates visitMark from the VisitEventJpa and adds it to a visit. Checks
     * so mark isn't already removed.
     *
     * @param connectorVisit Connector Visit to add the mark to
     * @param visitEvent the event to create the mark from
     * @param dateTimeFormat the dateTime format to use
     */
    protected static void addVisitMark(Visit connectorVisit, VisitEventJpa visitEvent, String dateTimeFormat) {
        // As with delivered services, only an explicit FALSE removed flag keeps the mark; a null
        // flag skips it.
        if (visitEvent.getEventName().equals(VisitEventType.ADD_MARK.name()) &&
                Boolean.FALSE.equals(visitEvent.isRemoved())) {
            VisitMark visitMark = new VisitMark();
            visitMark.setId(visitEvent.getId());
            visitMark.setEventTime(getConnectorDateFormat(visitEvent.getEventTime(), dateTimeFormat));
            Integer markId = (Integer) visitEvent.getParameter("markId");
            String markName = (String) visitEvent.getParameter("markName");
            visitMark.setMarkId(markId);
            visitMark.setMarkName(markName);
            connectorVisit.addVisitMark(visitMark);
        }
    }

    /**
     * Copies every visit parameter to the Connector Visit except waitingTime, isConfirmed and
     * confirmNeeded. waitingTime is already exposed through setWaitingTime. totWaitTime is copied
     * with the total that createVisit wrote back. Nothing is added when the visit has no parameter
     * names.
     */
    protected static void addVisitParameters(Visit connectorVisit, VisitJpa jiqlVisit) {
        if (jiqlVisit.getParameterNames() != null) {
            for (String key : jiqlVisit.getParameterNames()) {
                switch (key) {
                    case "waitingTime":
                    case "isConfirmed":
                    case "confirmNeeded":
                        break; // no need to return these
                    default:
                        connectorVisit.addParameter(key, jiqlVisit.getParameter(key));
                }
            }
        }
    }

    /**
     * Reformats Jiql Server DateTime to DateTime
     * in String format using supplied dateTimeFormat.
     *
     * @param internalDateAsString the Jiql Server DateTime as string
     * @param toDateTimeFormat the format to use
     * @return date in the specified format
     */
    protected static String getConnectorDateFormat(String internalDateAsString, String toDateTimeFormat) {
        LocalDateTime dateTime = timeUtilV2.parseToServerDateTime(internalDateAsString);
        // The pattern is built on every call. Joda's forPattern throws IllegalArgumentException
        // for an invalid pattern.
        DateTimeFormatter connectorDateFormatter = DateTimeFormat.forPattern(toDateTimeFormat);
        return dateTime.toString(connectorDateFormatter);
    }

    /**
     * Create a list of {@link TinyVisitInQueue} from a list of {@link VisitInfoInQueue}
     *
     * @param visits the visits in queue
     * @param timeZone branch time zone
     * @return the created tiny visits
     * @throws QException when getting the waiting time fails
     */
    public static List<TinyVisitInQueue> createTinyVisitsInQueue(List<VisitInfoInQueue> visits, String timeZone) throws QException {
        List<TinyVisitInQueue> tinyVisits = new ArrayList<TinyVisitInQueue>();
        for (VisitInfoInQueue visitInfo : visits) {
            TinyVisitInQueue tv = new TinyVisitInQueue();

            tv.setTicketId(visitInfo.getTicketId());
            tv.setVisitId(visitInfo.getVisitId());
            // Waiting time is measured from when the visit entered the queue, in the branch time
            // zone.
            tv.setWaitingTime(QueueManagerUtil.getWaitingTime(visitInfo.getEnterQueueTime(), timeZone));
            // Adds the current wait to the saved totWaitTime, for example 120 saved plus 30 now
            // gives 150. Unlike createVisit, nothing is written back to the visit here.
            tv.setTotalWaitingTime(getTotalWaitingTime(visitInfo.getParametersMap().get("totWaitTime"), tv.getWaitingTime()));
            tv.setAppointmentId(visitInfo.getAppointmentId());
            tv.setQueueId(visitInfo.getQueueOrigId());

            setAppointmentTime(tv, visitInfo.getAppointmentStartTime());
            tinyVisits.add(tv);
        }
        return tinyVisits;
    }

    /**
     * Sets the appointment time if specified
     *
     * @param tv the tiny visit
     * @param apppointmentTimeStr the new appointment time
     */
    private static void setAppointmentTime(TinyVisit tv, String apppointmentTimeStr) {
        // As in addAppointmentInfo, an empty string is treated as no appointment time.
        if (apppointmentTimeStr != null && !apppointmentTimeStr.equals("")) {
            tv.setAppointmentTime(apppointmentTimeStr);
        }
    }

    /**
     * Sets the appointment time in a TinyVisitInQueue if specified
     *
     * @param tv the tiny visit
     * @param apppointmentTimeStr the new appointment time
     */
    private static void setAppointmentTime(TinyVisitInQueue tv, String apppointmentTimeStr) {
        if (apppointmentTimeStr != null && !apppointmentTimeStr.equals("")) {
            tv.setAppointmentTime(apppointmentTimeStr);
        }
    }
}
