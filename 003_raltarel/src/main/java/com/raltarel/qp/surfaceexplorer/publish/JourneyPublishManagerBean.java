/*
 * Reacts to journey and journey-schedule events and commands, and pushes the results to queue
 * agents over the WebSocket server. Each handler looks up services active from yesterday onward,
 * asks the DAOs which agents use those services, builds JourneyXml or JourneyScheduleListXml
 * objects, and sends one event per agent. The payload is encoded per agent: agents whose JIQL
 * version starts with "1" or "2" get a Java-serialized byte array, and all others get an XML
 * string. The schedule query command is a sync: it returns only schedules that are newer than, or
 * unknown to, the agent's copy, plus delete markers for ids the agent still holds. The bean keeps
 * no per-call state; it holds only injected DAOs, the server and one TimeUtilV2.
 */
package com.raltarel.qp.surfaceexplorer.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.ServiceGroupDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.vm.ServiceMapping;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.journey.JourneyContentXml;
import com.raltarel.qp.core.xml.journey.JourneyScheduleListXml;
import com.raltarel.qp.core.xml.journey.JourneyScheduleXml;
import com.raltarel.qp.core.xml.journey.JourneyXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.JourneyScheduleDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.SerializationUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the Journey management of the Publish Manager.
 */
@Stateless
public class JourneyPublishManagerBean implements JourneyPublishManager {
    private final Logger log = LoggerFactory.getLogger(JourneyPublishManagerBean.class.getName());

    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    @EJB
    private WebSocketServer webSocketServer;

    @EJB
    private ServiceGroupDao serviceGroupDao;

    @EJB
    private VerticalMessageDao verticalMessageDao;

    @EJB
    private JourneyScheduleDao journeyScheduleDao;

    @EJB
    private QueueAgentDao queueAgentDao;

    /**
     * The agent's time is cast to String, so a value of any other type in the agent's map throws
     * ClassCastException. The comparison is lexicographic and strict. For example, a central "B"
     * against an agent "A" counts as older and is resent, while equal strings are not. The order
     * matches time order only when both sides use the same string format.
     */
    private boolean isQAgentDateOlder(String centralTime, Serializable qAgentTime) {
        return centralTime.compareTo((String) qAgentTime) > 0;
    }

    private JourneyXml createJourneyXml(VerticalMessage verticalMessage) {
        JourneyXml journeyXml = new JourneyXml();
        journeyXml.setId(verticalMessage.getId());
        // The modify time is sent as text without a timezone, the same form that isQAgentDateOlder
        // later compares.
        journeyXml.setModifyTime(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(verticalMessage.getModifyTime())));
        journeyXml.setName(verticalMessage.getName());
        journeyXml.setWorkstationMessage(verticalMessage.getWorkstationMessage());
        addJourneyContentToJourneyXml(journeyXml, verticalMessage);
        return journeyXml;
    }

    private void addJourneyContentToJourneyXml(JourneyXml journeyXml, VerticalMessage verticalMessage) {
        // The data holders are read from the entity the DAO returns for the same id, not from the
        // argument. The passed instance therefore only needs a valid id here.
        verticalMessage = verticalMessageDao.getVerticalMessage(verticalMessage.getId());
        // When a message has no data holders, the journey XML is sent with no content entries.
        if (verticalMessage.getVerticalMessageDataHolders() != null) {
            for (VerticalMessageDataHolder verticalMessageDataHolder : verticalMessage.getVerticalMessageDataHolders()) {
                JourneyContentXml journeyContentXml = new JourneyContentXml();
                journeyContentXml.setContent(verticalMessageDataHolder.getContent());
                journeyContentXml.setId(verticalMessageDataHolder.getId());
                journeyContentXml.setSurfaceApplicationId(verticalMessageDataHolder.getSurfaceApplication().getId());
                journeyContentXml.setType(verticalMessageDataHolder.getType());
                journeyXml.addJourneyContent(journeyContentXml);
            }
        }
    }

    @Override
    public void handleEvtJourneyDelete(Event event) throws QException {
        Integer journeyId = (Integer) event.getParameter("journey");
        // createToday returns yesterday at midnight, so the lookup covers services tied to the
        // journey that are active from then on.
        List<ServiceJpa> services = verticalMessageDao.findActiveServiceByJourney(journeyId, createToday());
        List<Integer> serviceIds = createServiceIdList(services);

        // createServiceIdList never returns null, so in practice only the empty case matters here.
        // When no active service uses the journey, nothing is sent.
        if (serviceIds != null && serviceIds.size() > 0) {
            List<String> qagentIds = serviceGroupDao.getQAgentIdsWhereServicesAreUsed(serviceIds);

            Set<String> uniqueQagentIds = getUniqueQagentIds(qagentIds);
            for (String qAgentId : uniqueQagentIds) {
                // The delete event is forwarded unchanged, once to each distinct agent id.
                webSocketServer.sendEvent(qAgentId, event);
            }
        }
    }

    @Override
    public void handleEvtJourneyUpdate(Event event) throws QException {
        Integer journeyId = (Integer) event.getParameter("journey");
        List<ServiceJpa> services = verticalMessageDao.findActiveServiceByJourney(journeyId, createToday());
        List<Integer> serviceIds = createServiceIdList(services);

        if (serviceIds != null && serviceIds.size() > 0) {
            List<String> qagentIds = serviceGroupDao.getQAgentIdsWhereServicesAreUsed(serviceIds);
            Set<String> uniqueQagentIds = getUniqueQagentIds(qagentIds);
            // The agent entities are loaded because each outgoing event depends on that agent's
            // JIQL version.
            List<QueueAgentJpa> agentsById = queueAgentDao.getAgentsById(uniqueQagentIds);
            // The journey is loaded once, but createUpdateJourneyEvent rebuilds its XML, including
            // the DAO re-read, for every agent.
            VerticalMessage journey = verticalMessageDao.getVerticalMessage(journeyId);

            for (QueueAgentJpa qAgent : agentsById) {
                Event updateJourneyEvent = createUpdateJourneyEvent(qAgent, journey);
                webSocketServer.sendEvent(qAgent.getId(), updateJourneyEvent);
            }
        }
    }

    /**
     * Removes duplicate agent ids so that no agent receives the same event twice. A null input
     * yields an empty set.
     */
    private Set<String> getUniqueQagentIds(List<String> qagentIds) {
        Set<String> uniqueQagentIds = new HashSet<String>();
        if (qagentIds != null) {
            for (String qagentId : qagentIds) {
                uniqueQagentIds.add(qagentId);
            }
        }
        return uniqueQagentIds;
    }

    private Set<Integer> getUniqueBranchIds(List<Integer> branchIds) {
        Set<Integer> uniqueBranchIds = new HashSet<Integer>();
        if (branchIds != null) {
            for (Integer branchId : branchIds) {
                uniqueBranchIds.add(branchId);
            }
        }
        return uniqueBranchIds;
    }

    /**
     * A null service list yields an empty id list, which callers treat as "nothing to publish".
     */
    private List<Integer> createServiceIdList(List<ServiceJpa> services) {
        List<Integer> serviceIds = new ArrayList<Integer>();
        if (services != null) {
            for (ServiceJpa serviceJpa : services) {
                serviceIds.add(serviceJpa.getId());
            }
        }
        return serviceIds;
    }

    private Event createUpdateJourneyEvent(QueueAgentJpa qAgent, VerticalMessage journey) throws QException {
        QPEvent updateJourneyEvent = new QPEvent("UPDATE_JOURNEY", EventType.CUSTOMER_JOURNEY);
        updateJourneyEvent.setParameter("qAgentId", qAgent.getId());
        JourneyXml journeyXml = createJourneyXml(journey);

        // Only the first character of the version is checked. For example, "2.5" and also "10.1"
        // get serialized bytes, while "3.0" gets XML.
        if (qAgent.getJiqlVersion().startsWith("1") || qAgent.getJiqlVersion().startsWith("2")) {
            updateJourneyEvent.setParameter("journey", SerializationUtils.serialize(journeyXml));
        } else {
            updateJourneyEvent.setParameter("journey", new XmlUtil().java2Xml(journeyXml));
        }
        return updateJourneyEvent;
    }

    @Override
    public QPResult handleCmdJourneySchedulesGet(Command cmd) throws QException {
        // The agent id is logged only. The reply is the returned QPResult, not a WebSocket send.
        String qAgentId = cmd.getParameter("qAgentId").toString();
        if (log.isDebugEnabled()) {
            log.debug("CMD_GET_JOURNEY_SCHEDULES, QAgent {}", qAgentId);
        }

        List<Integer> serviceIdList = (List<Integer>) cmd.getParameter("services");
        List<VerticalMessage> journeyList = verticalMessageDao.findVerticalMessages(serviceIdList, createToday());
        List<Integer> journeyIdList = getUniqueJourneyIds(journeyList);
        List<ServiceMapping> serviceMappingList = verticalMessageDao.findJourneySchedules(journeyIdList, createToday());
        // The map is keyed by schedule id as a decimal string and holds the agent's last known
        // modify time. The method removes entries from this same map as it goes, so the caller's
        // map is changed.
        Map<String, Serializable> qagentJourneyScheduleMap = (Map<String, Serializable>) cmd.getParameter("journeySchedules");

        JourneyScheduleListXml journeyScheduleListXml = new JourneyScheduleListXml();
        for (ServiceMapping serviceMapping : serviceMappingList) {
            // The id is turned into a string so it matches the keys of the agent's map.
            String journeyScheduleId = serviceMapping.getId().toString();
            // Suppose schedule 7 is in the agent's map with an older time: it is resent. If 7 is
            // not in the map at all, it is sent as new. If the agent's time is equal or newer,
            // nothing is added for 7.
            if (qagentJourneyScheduleMap.containsKey(journeyScheduleId)) {
                if (isQAgentDateOlder(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(serviceMapping.getModifyTime())), qagentJourneyScheduleMap.get(journeyScheduleId))) {
                    addJourneyScheduleToXmlList(journeyScheduleListXml, serviceMapping);
                }
            } else {
                addJourneyScheduleToXmlList(journeyScheduleListXml, serviceMapping);
            }
            // Every id the server still knows is removed whether or not it was resent. What
            // remains afterwards are ids the agent holds that the server no longer returns.
            removeJourneyFromQAgentMap(qagentJourneyScheduleMap, journeyScheduleId);
        }

        // These remaining ids become delete markers, appended after the changed schedules.
        addJourneySchedulesThatWillBeDeleted(qAgentId, qagentJourneyScheduleMap, journeyScheduleListXml);

        XmlUtil xmlUtil = new XmlUtil();
        // This reply is always XML, whatever the agent's JIQL version.
        String xml = xmlUtil.java2Xml(journeyScheduleListXml);
        return new QPResult(xml);
    }

    /**
     * Duplicates are removed through a HashSet, so the returned order follows the set's iteration
     * order, not the input order.
     */
    private List<Integer> getUniqueJourneyIds(List<VerticalMessage> journeyList) {
        Set<Integer> uniqueJourneyIds = new HashSet<Integer>();

        for (VerticalMessage journey : journeyList) {
            uniqueJourneyIds.add(journey.getId());
        }

        List<Integer> journeyIds = new ArrayList<Integer>();
        for (Integer journeyId : uniqueJourneyIds) {
            journeyIds.add(journeyId);
        }
        return journeyIds;
    }

    /**
     * Removing an id that is absent is a no-op, so this can be called for every processed
     * schedule.
     */
    protected void removeJourneyFromQAgentMap(Map<String, Serializable> qagentJourneyScheduleMap, String journeyScheduleId) {
        if (qagentJourneyScheduleMap.containsKey(journeyScheduleId)) {
            qagentJourneyScheduleMap.remove(journeyScheduleId);
        }
    }

    private void addJourneyScheduleToXmlList(JourneyScheduleListXml journeyScheduleListXml, ServiceMapping journeySchedule) {
        JourneyScheduleXml journeyScheduleXml = null;
        // A mapping that still references a journey is sent in full. A mapping without a journey
        // but with an id is sent as a delete marker carrying only that id.
        if (journeySchedule.getVerticalMessage() != null) {
            journeyScheduleXml = createJourneyScheduleXml(journeySchedule);
        } else if (journeySchedule.getId() != null) {
            journeyScheduleXml = createJourneyScheduleXmlForDelete(journeySchedule);
        }
        journeyScheduleListXml.addJourneySchedule(journeyScheduleXml);
    }

    protected JourneyScheduleXml createJourneyScheduleXmlForDelete(ServiceMapping journeySchedule) {
        JourneyScheduleXml journeyScheduleXml = new JourneyScheduleXml();
        journeyScheduleXml.setId(new Integer(journeySchedule.getId()));
        journeyScheduleXml.setDeleteSchedule(true);
        return journeyScheduleXml;
    }

    private JourneyScheduleXml createJourneyScheduleXml(ServiceMapping journeySchedule) {
        JourneyScheduleXml journeyScheduleXml = new JourneyScheduleXml();
        // The end date is optional and omitted when null. The start date and modify time are
        // always formatted.
        if (journeySchedule.getEndDate() != null) {
            journeyScheduleXml.setEndDate(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(journeySchedule.getEndDate())));
        }
        journeyScheduleXml.setId(journeySchedule.getId());
        journeyScheduleXml.setModifyTime(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(journeySchedule.getModifyTime())));
        journeyScheduleXml.setServiceOrigId(journeySchedule.getService().getId());
        journeyScheduleXml.setStartDate(timeUtilV2.formatAsStringWithoutTimezone(new DateTime(journeySchedule.getStartDate())));

        // Each schedule embeds its complete journey, including the content re-read by
        // createJourneyXml.
        JourneyXml journeyXml = createJourneyXml(journeySchedule.getVerticalMessage());
        journeyScheduleXml.setJourney(journeyXml);

        return journeyScheduleXml;
    }

    private void addJourneySchedulesThatWillBeDeleted(String qAgentId, Map<String, Serializable> qagentJourneyScheduleMap, JourneyScheduleListXml journeyScheduleListXml) throws QException {
        if (qagentJourneyScheduleMap != null && qagentJourneyScheduleMap.size() > 0) {
            // Keys are parsed with new Integer, so a key that is not a decimal integer string
            // throws NumberFormatException.
            for (String journeyScheduleId : qagentJourneyScheduleMap.keySet()) {
                JourneyScheduleXml journeyScheduleXml = new JourneyScheduleXml();
                journeyScheduleXml.setId(new Integer(journeyScheduleId));
                journeyScheduleXml.setDeleteSchedule(true);
                journeyScheduleListXml.addJourneySchedule(journeyScheduleXml);
            }
        }
    }

    @Override
    public void handleEvtJourneySchedulesUpdate(Event event) throws QException {
        // These parameters carry two lists: ids of schedules that changed and need reloading, and
        // ids of deleted schedules that only need markers.
        ArrayList<Integer> changedJourneyScheduleIds = (ArrayList<Integer>) event.getParameter("journeySchedules"); //journeySchedules
        ArrayList<Integer> deletedJourneyScheduleIds = (ArrayList<Integer>) event.getParameter("journeySchedulesDeleted"); //journeySchedules deleted


        List<Integer> serviceIdList = getUniqueServiceIds(event);
        // The changed schedules are loaded before the service check, even when no service is
        // affected.
        List<ServiceMapping> changedJourneySchedules = getJourneySchedules(changedJourneyScheduleIds);

        if (serviceIdList != null && serviceIdList.size() > 0) {

            List<String> qagentIds = serviceGroupDao.getQAgentIdsWhereServicesAreUsed(serviceIdList);
            Set<String> uniqueQagentIds = getUniqueQagentIds(qagentIds);
            List<QueueAgentJpa> agentsById = queueAgentDao.getAgentsById(uniqueQagentIds);

            // The list is built once and shared by all agents. Only its encoding differs per
            // agent.
            JourneyScheduleListXml journeyScheduleListXml = createJourneyScheduleList(changedJourneySchedules, deletedJourneyScheduleIds);

            for (QueueAgentJpa qAgent : agentsById) {
                Event updateJourneySchedulesEvent = createUpdateJourneySchedulesEvent(qAgent, journeyScheduleListXml);
                webSocketServer.sendEvent(qAgent.getId(), updateJourneySchedulesEvent);
            }
        }
    }

    private List<Integer> getUniqueServiceIds(Event event) {
        // The "services" parameter must hold a Set. It is copied into a list in the set's
        // iteration order, and null becomes an empty list.
        Set<Integer> serviceIds = (Set<Integer>) event.getParameter("services");
        List<Integer> serviceIdList = new ArrayList<Integer>();
        if (serviceIds != null) {
            for (Integer serviceId : serviceIds) {
                serviceIdList.add(serviceId);
            }
        }
        return serviceIdList;
    }

    private List<ServiceMapping> getJourneySchedules(ArrayList<Integer> journeyScheduleIds) throws QException {
        List<ServiceMapping> journeySchedules = new ArrayList<ServiceMapping>();
        if (journeyScheduleIds != null) {
            for (Integer journeyScheduleId : journeyScheduleIds) {
                // Each id costs one DAO lookup, and the results keep the order of the input ids.
                journeySchedules.add(journeyScheduleDao.findById(journeyScheduleId));
            }
        }
        return journeySchedules;
    }

    private JourneyScheduleListXml createJourneyScheduleList(List<ServiceMapping> changedJourneySchedules, List<Integer> deletedJourneyScheduleIds) throws QException {
        // Changed schedules come first, and delete markers for the deleted ids follow.
        JourneyScheduleListXml journeyScheduleListXml = new JourneyScheduleListXml();
        if (changedJourneySchedules != null) {
            for (ServiceMapping journeySchedule : changedJourneySchedules) {
                addJourneyScheduleToXmlList(journeyScheduleListXml, journeySchedule);
            }
        }
        if (deletedJourneyScheduleIds != null) {
            for (Integer journeyScheduleId : deletedJourneyScheduleIds) {
                JourneyScheduleXml journeyScheduleXml = new JourneyScheduleXml();
                journeyScheduleXml.setId(new Integer(journeyScheduleId));
                journeyScheduleXml.setDeleteSchedule(true);
                journeyScheduleListXml.addJourneySchedule(journeyScheduleXml);
            }
        }
        return journeyScheduleListXml;
    }

    private Event createUpdateJourneySchedulesEvent(QueueAgentJpa qAgent, JourneyScheduleListXml journeyScheduleListXml) throws QException {
        QPEvent eventJourneyScheduleUpdate = new QPEvent("UPDATE_JOURNEY_SCHEDULES", EventType.CUSTOMER_JOURNEY);
        eventJourneyScheduleUpdate.setParameter("qAgentId", qAgent.getId());

        // Uses the same version rule as createUpdateJourneyEvent: a "1" or "2" prefix means
        // serialized bytes, anything else means XML.
        if (qAgent.getJiqlVersion().startsWith("1") || qAgent.getJiqlVersion().startsWith("2")) {
            eventJourneyScheduleUpdate.setParameter("journeySchedules", SerializationUtils.serialize(journeyScheduleListXml));
        } else {
            eventJourneyScheduleUpdate.setParameter("journeySchedules", new XmlUtil().java2Xml(journeyScheduleListXml));
        }
        return eventJourneyScheduleUpdate;
    }

    /**
     * Returns midnight of the previous day in the default time zone. For example, a call at any
     * time on the 1st gives the last day of the previous month at 00:00:00.000, because
     * Calendar.add rolls the month. Every lookup in this bean uses this value as its date bound.
     */
    protected Calendar createToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DAY_OF_MONTH, -1);
        return today;
    }

    /**
     * Replaces the injected WebSocket server that all send calls go through.
     */
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
}
