/*
 * Manages appointments as a stateless EJB, converting between the API DTOs (Appointment,
 * BasicAppointment) and AppointmentJpa entities and stored through AppointmentDao. Create, update
 * and delete share one sequence: resolve the branch, populate the entity with fromAppointment
 * (which checks services, resolves or creates customers and validates times), write through the
 * DAO, send a stat message, and send events. An internal event goes out only when the start date
 * equals the branch's current date. A public event goes out only when a system parameter enables
 * it. The branch configuration timestamp is then bumped. handleCommand maps string commands onto
 * these operations, and every read path converts entities back through toBasicAppointment.
 */
package com.raltarel.qp.appointment;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.BasicAppointment;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.appointment.callback.AppointmentCallbackSenderAsync;
import com.raltarel.qp.appointment.domain.AppointmentDao;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.appointment.AppointmentJPQLHelper;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AppointmentManagerBean implements AppointmentManager {

    private static final Logger log = LoggerFactory.getLogger(AppointmentManagerBean.class);
    /**
     * SLF4J template with eleven {} placeholders; arguments must be supplied in the listed order
     * (id through status) or the labels will not match the values.
     */
    public static final String DEBUG_STAT_MSG_APPOINTMENT = "\n id: {}\n branchId: {}\n branchName: {}\n resourceId: {}\n resourceName: {}\n serviceIds: {}\n serviceNames: {}\n customers: {}\n startTime: {}\n endTime: {}\n status: {}";

    private AppointmentDao appointmentDao;
    private BranchDao branchDao;

    private ServiceDao serviceDao;

    private CustomerServiceTransformer customerManager;

    private MessageSender messageSender;

    private ServiceManager serviceManager;

    private WebSocketServer webSocketServer;

    private AppointmentCallbackSenderAsync appointmentCallbackSenderAsync;
    private CentralSystemManager systemManager;
    /**
     * Created here rather than injected; every current time and timestamp string in this bean
     * comes from this instance.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private ConfigurationTimestampManager configurationTimestampManager;

    private AppointmentStatManagerBean appointmentStatManagerBean;

    @EJB
    public void setAppointmentDao(AppointmentDao appointmentDao) {
        this.appointmentDao = appointmentDao;
    }

    @EJB
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    @EJB
    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    @EJB
    public void setCustomerServiceTransformer(CustomerServiceTransformer customerManager) {
        this.customerManager = customerManager;
    }

    @EJB
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @EJB
    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    @EJB
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

    @EJB
    public void setAppointmentCallbackSenderAsync(AppointmentCallbackSenderAsync appointmentCallbackSenderAsync) {
        this.appointmentCallbackSenderAsync = appointmentCallbackSenderAsync;
    }

    @EJB
    public void setSystemManager(CentralSystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @EJB
    public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
        this.configurationTimestampManager = configurationTimestampManager;
    }

    @EJB
    public void setAppointmentStatManagerBean(AppointmentStatManagerBean appointmentStatManagerBean) {
        this.appointmentStatManagerBean = appointmentStatManagerBean;
    }

    @Override
    public List<Appointment> findTodaysAppointments(Long customerId) throws QException {
        // Takes the first ten characters of the server time, which is the yyyy-MM-dd date part.
        // This uses the server clock, whereas the branch lookups use the branch's own time zone.
        String today = timeUtilV2.getServerTimeAsString().substring(0, 10);
        return toAppointmentList(appointmentDao.getAppointmentsByCustomerIdAndDate(customerId, today));
    }

    @Override
    public List<Appointment> getAppointments(Integer branchId) throws QException {
        // Free-text search with a single field/value pair, so every appointment of the branch is
        // returned, whatever its date.
        List<Appointment> appointments = toAppointmentList(appointmentDao.findByFreeText(
                new String[] { "branchId" }, new Object[] { branchId }));

        return appointments;
    }

    @Override
    public Appointment getAppointment(Integer id) throws QException {
        AppointmentJpa appointmentJpa = (AppointmentJpa) appointmentDao.findById(id);
        if (appointmentJpa == null) {
            // A missing id is reported as E8069, the same code used by delete, update and
            // addGenericAppointmentEvent.
            throw new QException(QExceptionCode.E8069, id.toString());
        }
        return toAppointment(appointmentJpa);
    }

    @Override
    public Appointment getAppointment(String externalId) throws QException {
        List<AppointmentJpa> appointmentJpas;

        appointmentJpas = appointmentDao.getAppointmentsByExternalId(externalId);

        if (!appointmentJpas.isEmpty()) {
            log.debug("{} appointments found for externalId '{}'", appointmentJpas.size(),
                    externalId);
            return toAppointment(appointmentJpas.get(0));
        }

        else {
            log.debug("No appointments found for externalId '{}'", externalId);

            return null;
        }

    }

    @Override
    public Appointment createAppointment(Appointment appointment) throws QException {
        // The incoming status is overwritten, so a new appointment always starts as CREATED
        // whatever the caller sent.
        appointment.setStatus(AppointmentStatus.CREATED);
        // Stamps the update time from the branch's local clock. It throws E8001 for an unknown
        // branch before any entity work starts. setAppointmentTimes later uses this value as the
        // lower bound for the start time.
        appointment.setUpdateTime(getUpdateTime(appointment.getBranchId()));
        AppointmentJpa appointmentJpa = new AppointmentJpa();
        BranchJpa branch = branchDao.getBranch(appointment.getBranchId());

        fromAppointment(appointmentJpa, appointment, branch);
        // The DAO's returned entity replaces the local one, so the stat message, events and
        // timestamp below all work on what the DAO returned.
        appointmentJpa = appointmentDao.create(appointmentJpa);
        appointmentStatManagerBean.sendJmsAppointmentCreatedStatMessage(appointmentJpa, appointment.getUserName());

        // Only create events internally if this is a today's appointment
        boolean isToday = isAppointmentForToday(appointmentJpa, branch.getTimeZone().getID());
        if (isToday) {
            sendEventInternal("CREATE_APPOINTMENT", appointmentJpa);
        }
        // Sent regardless of date; sendEventPublic itself decides from a system parameter whether
        // anything actually goes out.
        sendEventPublic("CREATE_APPOINTMENT", appointmentJpa);
        configurationTimestampManager.branchConfigurationUpdated(appointmentJpa.getBranch().getId(), ConfigurationGroup.APPOINTMENT_CREATED);
        return toAppointment(appointmentJpa);
    }

    /**
     * Validates the branch id (E8001 when unknown), then delegates to the BranchJpa overload.
     */
    private String getUpdateTime(Integer branchId) throws QException {
        BranchJpa branch = branchDao.getBranch(branchId);
        if(branch==null) {
            throw new QException(QExceptionCode.E8001, branchId.toString());
        }
        return getUpdateTime(branch);
    }
    
    /**
     * Returns the current time in the branch's time zone, formatted without a zone suffix. Other
     * stored timestamps are compared to it as plain strings.
     */
    private String getUpdateTime(BranchJpa branch) {
        TimeZone timeZone = branch.getTimeZone();
        DateTime updateTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone.getID());        
        return timeUtilV2.formatAsStringWithoutTimezone(updateTime);        
    }

    @Override
    public void deleteAppointment(Integer id, String userName) throws QException {
        AppointmentJpa appointmentJpa = (AppointmentJpa) appointmentDao.findById(id);
        if (appointmentJpa == null) {
            throw new QException(QExceptionCode.E8069, id.toString());
        }
        // Appointments whose customer has already arrived or been called cannot be deleted
        // (E8058). Every other status may be deleted.
        if (appointmentJpa.getStatus() == AppointmentStatus.ARRIVED || appointmentJpa.getStatus() == AppointmentStatus.CALLED ) {
            throw new QException(QExceptionCode.E8058, id.toString());
        }

        // The service and customer associations are emptied before removal. The events below
        // convert this same in-memory entity, so their payloads carry no services or customers.
        appointmentJpa.getServices().clear();
        appointmentJpa.getCustomerIds().clear();
        appointmentDao.delete(appointmentJpa);
        // Only create events internally if this is a today's appointment
        boolean isToday = isAppointmentForToday(appointmentJpa, appointmentJpa.getBranch().getTimeZone().getID());
        if (isToday) {
            sendEventInternal("DELETE_APPOINTMENT", appointmentJpa);
        }
        sendEventPublic("DELETE_APPOINTMENT", appointmentJpa);
        // The new update time is set only after both events were sent. The events therefore carry
        // the previous update time, while the canceled stat message sees the new one.
        setNowAsUpdateTimeOnAppointment(appointmentJpa);
        appointmentStatManagerBean.sendJmsAppointmentCanceledStatMessage(appointmentJpa, userName);
        // Signals the same APPOINTMENT_CREATED configuration group that create and update use.
        configurationTimestampManager.branchConfigurationUpdated(appointmentJpa.getBranch().getId(), ConfigurationGroup.APPOINTMENT_CREATED);
    }

    private void setNowAsUpdateTimeOnAppointment(AppointmentJpa appointmentJpa) throws QException {
        String eventTime = getUpdateTime(appointmentJpa.getBranch());
        appointmentJpa.setUpdateTime(eventTime);
    }

    @Override
    public void deleteAppointment(Integer id) throws QException {
        // Convenience overload used by the DELETE command; the stat message gets a null user name.
        deleteAppointment(id, null);
    }

    @Override
    public void updateAppointment(Integer id, Appointment appointment, boolean createNewUpdateTime) throws QException {
        AppointmentJpa appointmentJpa = null;
        // A QException from the lookup and a null result are treated alike, and both surface as
        // E8069 below.
        try {
            appointmentJpa = (AppointmentJpa) appointmentDao.findById(id);
        } catch (QException x) {
            // leave appointmentJpa null
        }

        if (appointmentJpa == null) {
            throw new QException(QExceptionCode.E8069, id.toString());
        }
        // With false (the UPDATE command path), the caller-supplied update time is kept. It then
        // serves as the reference for the start-time check and is stored on the entity.
        if(createNewUpdateTime) {
            appointment.setUpdateTime(getUpdateTime(appointment.getBranchId()));
        }

        // Cleared so that fromAppointment replaces the services and customers instead of appending
        // to the old ones.
        appointmentJpa.getServices().clear();
        appointmentJpa.getCustomerIds().clear();

        // The time zone comes from the branch named in the incoming DTO, and the same zone is used
        // for both the before and after checks.
        BranchJpa branch = branchDao.getBranch(appointment.getBranchId());
        // Evaluated before fromAppointment overwrites the start time, so it reflects the stored
        // date.
        boolean wasTodayPreUpdate = isAppointmentForToday(appointmentJpa, branch.getTimeZone().getID());

        fromAppointment(appointmentJpa, appointment, branch);
        appointmentDao.update(appointmentJpa);
        appointmentStatManagerBean.sendJmsAppointmentUpdatedStatMessage(appointmentJpa, appointment.getUserName());
        boolean isToday = isAppointmentForToday(appointmentJpa, branch.getTimeZone().getID());
        // Moving an appointment from today to another day sends an internal DELETE so today's
        // listing drops it. Moving from today to today sends UPDATE. Moving between two other days
        // sends no internal event at all.
        if (isToday) {
            sendEventInternal("UPDATE_APPOINTMENT", appointmentJpa);
        } else if (wasTodayPreUpdate) {
            sendEventInternal("DELETE_APPOINTMENT", appointmentJpa);
        }
        sendEventPublic("UPDATE_APPOINTMENT", appointmentJpa);
        // Unlike create and delete, this passes the appointment's update time along with the
        // configuration group.
        configurationTimestampManager.branchConfigurationUpdated(appointmentJpa.getBranch().getId(), ConfigurationGroup.APPOINTMENT_CREATED, appointment.getUpdateTime());
    }

    @Override
    public void addGenericAppointmentEvent(Integer branchId, Integer appointmentId, String eventName, Map<String, Object> parameters)
            throws QException {
        // Resolves the branch's current time first, which also throws E8001 for an unknown branch
        // before the appointment is looked up.
        String eventTime = getUpdateTime(branchId);
        BranchJpa branch = branchDao.getBranch(branchId);
        AppointmentJpa appointmentJpa = (AppointmentJpa) appointmentDao.findById(appointmentId);
        if (appointmentJpa == null) {
            throw new QException(QExceptionCode.E8069, appointmentId + "");
        }
        // Rejected names never reach the stat manager. Validation runs only after the appointment
        // is known to exist.
        validateGenericEventName(eventName);
        appointmentStatManagerBean.sendJmsAppointmentGenericEvent(branch, appointmentJpa, eventName, eventTime, parameters);
    }

    /**
     * Reversed enum check. If valueOf succeeds, the name belongs to a built-in
     * AppointmentEvent.EventType and is refused with E8100. The IllegalArgumentException from an
     * unknown constant is the accepted case. Because the name is upper-cased first, a lower-case
     * spelling of a built-in type is also refused. A null name throws NullPointerException from
     * toUpperCase, which is not caught here.
     */
    private void validateGenericEventName(String eventName) throws QException {
        try {
            AppointmentEvent.EventType.valueOf(eventName.toUpperCase());
            throw new QException(QExceptionCode.E8100, eventName);
        } catch (IllegalArgumentException x) {
            // ok, good. This is what we expect.
        }
    }

    @Override
    public List<Appointment> findAppointments(UriInfo uriInfo) throws QException {
        // Parallel lists: index i of fieldList names the field whose value sits at index i of
        // valueList.
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<Object> valueList = new ArrayList<Object>();
        List<PathSegment> pathSegments = uriInfo.getPathSegments();
        Iterator<PathSegment> it = pathSegments.iterator();

        // Fills both lists from matrix parameters, for example
        // ".../appointments;branchId=3;resourceId=7" gives fields branchId and resourceId with the
        // string values "3" and "7".
        extractSearchValues(fieldList, valueList, it);

        // A URI without matrix parameters on an appointments segment yields empty lists and E8062.
        if ((fieldList.size() == 0) || (valueList.size() == 0)) {
            throw new QException(QExceptionCode.E8062);
        } else if (fieldList.size() != valueList.size()) {
            throw new QException(QExceptionCode.E8063, "" + fieldList.size(), "" + valueList.size());
        } else {
            // The guard avoids building the two arrays when debug logging is off.
            if (log.isDebugEnabled()) {
                Object[] params = new Object[] { fieldList.toArray(new String[0]), valueList.toArray(new Object[0]) };
                log.debug("Searching for appointments by {} with values {}", params);
            }
            List<AppointmentJpa> appointmentJpas = appointmentDao.findByFreeText(
                    fieldList.toArray(new String[0]), valueList.toArray(new Object[0]));

            return toAppointmentList(appointmentJpas);
        }
    }

    @Override
    public List<Appointment> findAppointments(Integer branchId, Integer resourceId,
            Integer resourceGroupId, String fromDate, String toDate, String updateTimeFrom,
            String updateTimeTo, Integer maxResults) throws QException {
        // The helper turns the optional filters into a JPQL where clause, and maxResults is handed
        // straight to the DAO query.
        String whereClause = AppointmentJPQLHelper.makeJpqlForDeclarativeSearch(branchId, resourceId,
                resourceGroupId, fromDate, toDate, updateTimeFrom, updateTimeTo);
        return toAppointmentList(appointmentDao.getAppointmentsForNotifications(whereClause,
                maxResults));
    }

    @Override
    public Result handleCommand(Command cmd, Object caller) throws QException {
        // Switch on the command name. Variables declared in earlier cases share the switch scope,
        // so GET_APPOINTMENT and GET_APPOINTMENTS_QAGENT reassign appointment and appointments
        // rather than declaring them again. Each parameter is cast to the type shown, so a
        // differently typed value fails with ClassCastException.
        switch (cmd.getCommand()) {
            case "CREATE":
                // The JSON parameter is converted into the DTO, and the created appointment is
                // converted back to JSON for the result.
                Appointment appointment = JsonUtil.convert(cmd.getParameter("appointment"),
                        Appointment.class);
                appointment = createAppointment(appointment);
                return new QPResult(JsonUtil.convert(appointment),
                        ResultType.JSON);
            case "UPDATE":
                return updateAppointment(cmd);
            case "UPDATE_APPOINTMENT_STATUS":
                return updateAppointmentStatus(cmd);
            case "DELETE":
                deleteAppointment((Integer) cmd.getParameter("appointmentId"));
                return new QPResult("");
            case "GET_APPOINTMENT":
                appointment = getAppointment((Integer) cmd.getParameter("appointmentId"));
                return new QPResult(JsonUtil.convert(appointment),
                        ResultType.JSON);
            case "GET_APPOINTMENTS_BRANCH":
                Integer branchId = (Integer) cmd.getParameter("branchId");
                String lastUpdateTime = (String) cmd.getParameter("lastUpdateTime");
                // Returns only today's appointments in the branch's time zone that the DAO selects
                // against lastUpdateTime, so a client can poll for changes.
                List<BasicAppointment> appointments = getTodaysAppointmentsForBranch(branchId, lastUpdateTime);
                return new QPResult(JsonUtil.convert(appointments), ResultType.JSON);
            case "GET_LAST_UPDATE_TIME":            
                return getLastUpdateTime(cmd); 
            case "GET_APPOINTMENTS_QAGENT":
                List<Integer> qAgentBranchIds = (List<Integer>) cmd.getParameter("branches");
                appointments = getAppointmentsForQAgent(qAgentBranchIds);
                return new QPResult(JsonUtil.convert(appointments), ResultType.JSON);
            case "GENERIC":
                Integer branch = (Integer) cmd.getParameter("branchId");
                Integer appointmentId = (Integer) cmd.getParameter("appointmentId");
                String eventName = (String) cmd.getParameter("appointmentEventTypeName");
                // The event parameters arrive as JSON and are converted into a plain HashMap
                // before being passed on.
                Map<String, Object> parameters = (Map<String, Object>) JsonUtil.convert(cmd.getParameter("appointmentEventParameter"), HashMap.class);
                addGenericAppointmentEvent(branch, appointmentId, eventName, parameters);
                return new QPResult("");
            default:
                throw new QException(QExceptionCode.E1210, "Unknown command, only CREATE, UPDATE, DELETE and GENERIC are supported.");
        }
    }

    @Override
    public void handleEventTypeAppointment(Event event, String eventName) throws QException {
        // Only the three appointment change events are forwarded; any other name falls through and
        // is ignored.
        switch (eventName) {
            case "CREATE_APPOINTMENT":
            case "DELETE_APPOINTMENT":
            case "UPDATE_APPOINTMENT":
                sendEvent(event);
                break;
        }
    }

    private void sendEvent(Event event) throws QException {
        // Reads the same "qAgentId" key that sendEventInternal sets, and the event goes to that
        // queue agent over the WebSocket server.
        String qagentId = (String) event.getParameter("qAgentId");
        try {
            webSocketServer.sendEvent(qagentId, event);
        } catch (QException ex) {
            log.error(ex.getMessage());
        }
    }

    private Result updateAppointment(Command cmd) throws QException {
        Integer appointmentId = (Integer) cmd.getParameter("appointmentId");
        Appointment appointment = JsonUtil.convert(cmd.getParameter("appointment"),
                Appointment.class);
        // false keeps the update time carried in the command's appointment JSON instead of
        // stamping a new one.
        updateAppointment(appointmentId, appointment, false);
        return new QPResult("");
    }

    private Result updateAppointmentStatus(Command cmd) throws QException {
        Integer appointmentId = (Integer) cmd.getParameter("appointmentId");
        // The status text must match an AppointmentStatus constant exactly; otherwise valueOf
        // throws IllegalArgumentException, which is not caught here.
        AppointmentStatus status = AppointmentStatus.valueOf((String) cmd.getParameter("appointmentStatus"));
        String updateTime = (String) cmd.getParameter("appointmentUpdateTime");
        AppointmentJpa appointmentJpa = null;

        try {
            appointmentJpa = (AppointmentJpa) appointmentDao.findById(appointmentId);

            if (appointmentJpa != null) {
                appointmentJpa.setStatus(status);
                // The caller-supplied update time is stored as given, without the start-time
                // checks of setAppointmentTimes.
                appointmentJpa.setUpdateTime(updateTime);
                appointmentDao.update(appointmentJpa);

                sendEventPublic("UPDATE_APPOINTMENT", appointmentJpa);
            }
        } catch (QException x) {
            // Leave appointmentJpa as null
        }

        // An unknown appointment id ends quietly with an empty result and no callbacks.
        if (appointmentJpa != null) {
            appointmentCallbackSenderAsync.invokeCallbacks(toAppointment(appointmentJpa));
            configurationTimestampManager.branchConfigurationUpdated(appointmentJpa.getBranch().getId(), ConfigurationGroup.APPOINTMENT_ARRIVED, appointmentJpa.getUpdateTime());
            // A NEVER_ARRIVED status also produces its own stat message, in addition to the
            // callbacks and timestamp.
            if (AppointmentStatus.NEVER_ARRIVED.equals(status)) {
                appointmentStatManagerBean.sendJmsAppointmentNeverArrivedStatMessage(appointmentJpa);
            }
        }

        return new QPResult("");
    }

    protected List<BasicAppointment> getTodaysAppointmentsForBranch(Integer branchId, String lastUpdateTime) throws
            QException {
        // "Today" is computed in the branch's own time zone, so branches in different zones can be
        // on different dates at the same instant.
        String timeZone = branchDao.getBranch(branchId).getTimeZone().getID();
        DateTime nowForBranch = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
        String today = formatDateTimeAsDate(nowForBranch);
        // A null lastUpdateTime is replaced by a single space, so the DAO always receives a
        // non-null string.
        if (lastUpdateTime == null) {
            lastUpdateTime = " ";
        }
        return toBasicAppointmentList(appointmentDao.getAppointmentsByBranchAndDate(branchId, today, lastUpdateTime));
    }

    private List<Appointment> toAppointmentList(List<AppointmentJpa> appointmentJpaList) throws QException {
        List<Appointment> appointmentList = new ArrayList<Appointment>();
        for (AppointmentJpa appointmentJpa : appointmentJpaList) {
            appointmentList.add(toAppointment(appointmentJpa));
        }
        return appointmentList;
    }

    private List<BasicAppointment> toBasicAppointmentList(List<AppointmentJpa> appointmentJpaList) throws QException {
        List<BasicAppointment> appointmentList = new ArrayList<BasicAppointment>();
        for (AppointmentJpa appointmentJpa : appointmentJpaList) {
            appointmentList.add(toBasicAppointment(appointmentJpa));
        }
        return appointmentList;
    }

    private Appointment toAppointment(AppointmentJpa appointmentJpa) throws QException {
        // An Appointment is built from the BasicAppointment conversion, so both share one mapping.
        return new Appointment(toBasicAppointment(appointmentJpa));
    }

    /**
     * Builds the DTO field by field. Customers are looked up by id one at a time, so each customer
     * costs a call to the customer transformer.
     */
    private BasicAppointment toBasicAppointment(AppointmentJpa appointmentJpa) throws QException {
        BasicAppointment basicAppointment = new BasicAppointment();
        basicAppointment.setId(appointmentJpa.getId());
        basicAppointment.setExternalId(appointmentJpa.getExternalId());
        basicAppointment.setBranchId(appointmentJpa.getBranch().getId());
        basicAppointment.setResourceId(appointmentJpa.getResourceId());
        basicAppointment.setResourceName(appointmentJpa.getResourceName());
        basicAppointment.setResourceGroupId(appointmentJpa.getResourceGroupId());
        basicAppointment.setResourceGroupName(appointmentJpa.getResourceGroupName());
        for (ServiceJpa serviceJpa : appointmentJpa.getServices()) {
            basicAppointment.getServices().add(toService(serviceJpa));
        }
        for (Long customerId : appointmentJpa.getCustomerIds()) {
            // A customer that cannot be loaded is logged and skipped, so the DTO can list fewer
            // customers than the entity references.
            try {
                GenericCustomer customer = customerManager.getCustomer(customerId);
                basicAppointment.getCustomers().add(customer);
            } catch (QException x) {
                // ignore it - an unexpected and bad situation though...
                log.warn("Appointment with id '{}' referenced non-existent customer with id '{}'.", appointmentJpa.getId(), customerId);
            }
        }
        basicAppointment.setStartTime(appointmentJpa.getStartTime());
        basicAppointment.setEndTime(appointmentJpa.getEndTime());
        basicAppointment.setUpdateTime(appointmentJpa.getUpdateTime());
        basicAppointment.setStatus(appointmentJpa.getStatus());
        // Properties are optional on the entity; when null, the DTO keeps whatever properties it
        // starts with.
        if (appointmentJpa.getProperties() != null) {
            for (Map.Entry<String, Object> entry : appointmentJpa.getProperties().entrySet()) {
                basicAppointment.setProperty(entry.getKey(), entry.getValue());
            }
        }
        return basicAppointment;
    }

    private List<BasicAppointment> getAppointmentsForQAgent(List<Integer> branchIds) throws QException {
        List<BasicAppointment> appointments = new ArrayList<BasicAppointment>();
        // Each branch is evaluated in its own time zone, and null means no update-time filter is
        // passed through.
        for (Integer branchId : branchIds) {
            appointments.addAll(getTodaysAppointmentsForBranch(branchId, null));
        }
        return appointments;
    }

    /**
     * Populates the appointmentJpa and all its sub-objects (customers, services)
     * according to the information found in the appointment object. Creates
     * new customers if appropriate.
     */
    protected void fromAppointment(AppointmentJpa appointmentJpa, Appointment appointment, BranchJpa branch) throws QException {
        // The external id is copied unchecked, so duplicates across appointments are not prevented
        // here (see getAppointment(String)).
        appointmentJpa.setExternalId(appointment.getExternalId());

        appointmentJpa.setBranch(branch);
        appointmentJpa.setResourceId(appointment.getResourceId());
        appointmentJpa.setResourceName(appointment.getResourceName());
        appointmentJpa.setResourceGroupId(appointment.getResourceGroupId());
        appointmentJpa.setResourceGroupName(appointment.getResourceGroupName());

        // Services are validated before any customer is created, so an unbookable service (E8073)
        // fails before customer records are touched.
        addServicesToAppointment(branch.getId(), appointment, appointmentJpa);

        // create associations to the customers - or create them if they don't exist.
        for (GenericCustomer customer : appointment.getCustomers()) {
            GenericCustomer existingCustomer = null;
            try {
                // A failed lookup and a null result both lead to creating the customer. The id of
                // the created customer, not the id sent in, is stored on the appointment.
                existingCustomer = customerManager.getCustomer(customer.getId());
            } catch (QException x) {
                // a failed lookup falls through to creating the customer
                log.debug("Customer not found with id '{}'", customer.getId());
            }
            if (existingCustomer == null) {
                existingCustomer = customerManager.createCustomer(customer);
            }
            appointmentJpa.getCustomerIds().add(existingCustomer.getId());
        }

        // Time validation runs after customer creation, so an E8072, E8074 or E8075 failure here
        // can leave newly created customers behind.
        setAppointmentTimes(appointmentJpa, appointment);
        // Copied straight from the DTO; createAppointment has already forced it to CREATED, and
        // update keeps whatever the caller sent.
        appointmentJpa.setStatus(appointment.getStatus());
        appointmentJpa.setCustomFields(appointment.getProperties());
    }

    /**
     * Missing start or end times default to the appointment's update time. All checks compare the
     * fixed-format strings lexicographically, which matches chronological order when both sides
     * use the same format.
     */
    private void setAppointmentTimes(AppointmentJpa appointmentJpa, Appointment appointment) throws QException {

        String startTime = getTimeStampWithoutTimezone(appointment.getStartTime(),
                appointment.getUpdateTime());
        String endTime = getTimeStampWithoutTimezone(appointment.getEndTime(),
                appointment.getUpdateTime());
        // A null stored start marks a new entity, which may not start before its update time. For
        // example, with equal date parts, a start of 09:30 against an update time of 10:00
        // compares lower and raises E8075.
        if (appointmentJpa.getStartTime() == null) {
            if (startTime.compareTo(appointment.getUpdateTime()) < 0) {
                throw new QException(QExceptionCode.E8075, startTime, appointment.getUpdateTime());
            }
        } else {
            // For an existing entity the past-start check applies only when the start time
            // changes, so an appointment already in progress can still be edited.
            if (!appointmentJpa.getStartTime().equals(appointment.getStartTime())
                    && startTime.compareTo(appointment
                            .getUpdateTime()) < 0) {
                throw new QException(QExceptionCode.E8075, startTime, appointment.getUpdateTime());
            }
        }
        // An end equal to the start is allowed; only an end that sorts before the start raises
        // E8074.
        if (endTime.compareTo(startTime) < 0) {
            throw new QException(QExceptionCode.E8074, endTime, startTime);
        }

        appointmentJpa.setStartTime(startTime);
        appointmentJpa.setEndTime(endTime);
        appointmentJpa.setUpdateTime(appointment.getUpdateTime());
    }

    /**
     * Each requested service id must appear among the branch profile's bookable ids, otherwise
     * E8073 is raised with that id.
     */
    private void addServicesToAppointment(Integer branchId, Appointment appointment,
            AppointmentJpa appointmentJpa) throws QException {
        // check services exist and are bookable
        List<Integer> jpaServiceIds = getBookableServiceIds(branchId);

        for (AppointmentService service : appointment.getServices()) {
            boolean notFound = true;

            for (Integer serviceId : jpaServiceIds) {
                if (service.getId().equals(serviceId)) {
                    // A fresh ServiceJpa is built per match, with names and target transaction
                    // time loaded from the service DAO, instead of using a managed service entity.
                    ServiceJpa tmpServiceJpa = new ServiceJpa();
                    tmpServiceJpa.setId(serviceId);
                    tmpServiceJpa.setInternalName(serviceDao.getServiceInternalName(serviceId));
                    tmpServiceJpa.setExternalName(serviceDao.getServiceExternalName(serviceId));
                    tmpServiceJpa.setTargetTransactionTime(serviceDao.getServiceTargetTransactionTime(serviceId));
                    appointmentJpa.getServices().add(tmpServiceJpa);
                    notFound = false;
                }
            }
            if (notFound) {
                throw new QException(QExceptionCode.E8073, service.getId().toString());
            }
        }
    }

    private String getTimeStampWithoutTimezone(String inputTimeStamp, String updateTime) throws
            QException {
        // A null timestamp falls back to the update time, so create and update may omit start or
        // end.
        String timeStamp = inputTimeStamp == null ? updateTime : inputTimeStamp;

        try {
            // test if its OK
            timeUtilV2.parseToServerDateTime(timeStamp);
            return timeStamp;
        } catch (Exception x) {
            // Any parse failure becomes E8072 with the raw input, which may be null when the
            // update time itself was unparsable.
            throw new QException(QExceptionCode.E8072, inputTimeStamp);
        }
    }

    @Override
    public void sendAppointmentCreateMessageForImportedAppointment(AppointmentJpa appointmentJpa) {
        try {
            appointmentStatManagerBean.sendJmsAppointmentCreatedStatMessage(appointmentJpa, null);
        } catch (Exception x) {
            log.error("Failed to send stat message for appointment with id '{}' : {} \n{}",
                    new Object[] { appointmentJpa.getId(), x.getMessage(), QException.getQPStackTrace(x) });
        }
    }

    private static AppointmentService toService(ServiceJpa serviceJpa) {
        AppointmentService service = new AppointmentService();
        service.setId(serviceJpa.getId());
        service.setDuration(serviceJpa.getTargetTransactionTime());
        // StringUtils.isEmpty treats null and "" alike, so the internal name is used whenever no
        // external name is set; the description follows the same rule.
        String serviceName = StringUtils.isEmpty(serviceJpa.getExternalName()) ? serviceJpa.getInternalName()
                : serviceJpa.getExternalName();
        service.setName(serviceName);
        String description = StringUtils.isEmpty(serviceJpa.getExternalDescription()) ? serviceJpa
                .getInternalDescription() : serviceJpa.getExternalDescription();
        service.setDescription(description);
        return service;
    }

    private static void extractSearchValues(ArrayList<String> fieldList, ArrayList<Object> valueList,
            Iterator<PathSegment> it) throws QException {
        // Only path segments named exactly "appointments" contribute. If several occur, their
        // parameters accumulate in order, and a repeated key appears once per segment.
        while (it.hasNext()) {
            PathSegment searchParamSeg = it.next();
            String pathSegName = searchParamSeg.getPath();

            if ("appointments".equals(pathSegName)) {
                MultivaluedMap<String, String> matrixParameters = searchParamSeg.getMatrixParameters();
                Iterator<String> it2 = matrixParameters.keySet().iterator();

                while (it2.hasNext()) {
                    String key = it2.next();
                    fieldList.add(key);
                    // Only the first value of each matrix key is used, and it stays a String; any
                    // conversion is left to the DAO.
                    valueList.add(matrixParameters.get(key).get(0));
                }
            }
        }
    }

    private static String formatDateTimeAsDate(DateTime dateTime) {
        // Date-only pattern, the same shape that isAppointmentForToday gets by taking the first
        // ten characters of a timestamp.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        return dateTime.toString(fmt);
    }

    @Override
    public void deleteOldAppointments(int noOfDaysToKeep) throws QException {
        List<BranchJpa> branches = branchDao.getAll();
        // A null branch list is treated as no branches, so nothing is deleted.
        if (branches != null) {
            for (BranchJpa branch : branches) {
                deleteOldAppointments(noOfDaysToKeep, branch);
            }
        }
    }

    /**
     * Cleanup per branch with a cutoff in that branch's time zone. ARRIVED, CALLED and CREATED
     * appointments are kept however old; other statuses are deleted.
     */
    private void deleteOldAppointments(int noOfDaysToKeep, BranchJpa branch) throws QException {
        String oldestDateToSave = getOldestTimeStampToSave(noOfDaysToKeep, branch);
        List<AppointmentJpa> appointments = appointmentDao.getAppointmentsOlderThan(oldestDateToSave, branch.getId());
        for (AppointmentJpa appointment : appointments) {
            if (appointment.getStatus() != AppointmentStatus.ARRIVED && appointment.getStatus() != AppointmentStatus.CALLED && appointment.getStatus() != AppointmentStatus.CREATED ) {
                log.debug("Deleteing appointment with id '{}'", appointment.getId());
                appointment.getServices().clear();
                appointment.getCustomerIds().clear();
                appointmentDao.delete(appointment);
                // Only the public event is sent: no internal event, stat message or configuration
                // timestamp, unlike deleteAppointment.
                sendEventPublic("DELETE_APPOINTMENT", appointment);
            }
        }
    }

    private String getOldestTimeStampToSave(Integer noOfDaysToKeep, Branch branch) {
        String timeZone = branch.getTimeZone().getID();
        DateTime now = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
        // With noOfDaysToKeep = 30, the cutoff is the branch's current local time minus 30 days,
        // and the DAO query receives it as a zone-less string.
        DateTime oldestDateToSave = now.minusDays(noOfDaysToKeep);
        return timeUtilV2.formatAsStringWithoutTimezone(oldestDateToSave);
    }

    @Override
    public List<ServiceJpa> getServices(Integer branchId) throws QException {
        List<ServiceJpa> services = new ArrayList<ServiceJpa>();
        BranchJpa branch = branchDao.getBranch(branchId);
        List<ServiceJpa> allServices = serviceManager.getServicesForBranchProfile(branch
                .getBranchProfile().getId());
        for (ServiceJpa service : allServices) {
            // Keeps only services of the branch profile that have booking enabled.
            if (service.getBookingEnabled())
                services.add(service);
        }
        return services;
    }

    @Override
    public List<Integer> getBookableServiceIds(Integer branchId) throws QException {
        BranchJpa branch = branchDao.getBranch(branchId);
        // Bookable ids come from the branch profile, not the branch, so branches sharing a profile
        // share bookable services; addServicesToAppointment checks requested services against this
        // list.
        return serviceManager.getBookableServiceIdsForBranchProfile(branch.getBranchProfile().getId());
    }

    protected void sendEventInternal(String eventName, AppointmentJpa appointmentJpa) throws
            QException {
        BasicAppointment basicAppointment = toBasicAppointment(appointmentJpa);
        // Sets the queue agent id under the key that sendEvent later reads for WebSocket routing.
        String qagentId = appointmentJpa.getBranch().getQueueAgent().getId();

        QPEvent event = new QPEvent(eventName, EventType.APPOINTMENT);
        event.setParameter("qAgentId", qagentId);
        event.setParameter("appointment", JsonUtil.convert(basicAppointment));
        // Goes to the INTERNAL destination; callers send it only for appointments that start today
        // in the branch's zone.
        messageSender.sendObjectMessage(MessageDestination.INTERNAL, event);
    }


    protected void sendEventPublic(String eventName, AppointmentJpa appointmentJpa) throws
            QException {

        // Boolean.parseBoolean yields true only for the text "true" in any case; a missing or
        // other value disables public events.
        boolean sendCFMEvents = Boolean.parseBoolean(systemManager.getSystemParameterValueForDefaultAgentProfile("appointment.sync.cfm.events.enabled"));
        if (sendCFMEvents) {
            BasicAppointment basicAppointment = toBasicAppointment(appointmentJpa);
            QPEvent event = new QPEvent(eventName, EventType.APPOINTMENT);
            // Unlike the internal event, no queue agent id is added, because this event is not
            // routed to one agent.
            event.setParameter("appointment", JsonUtil.convert(basicAppointment));
            messageSender.sendObjectMessage(MessageDestination.PUBLIC, event);
        }

    }

    private boolean isAppointmentForToday(AppointmentJpa appointment, String timezone) {
        String today = getCurrentTimeForTimezone(timezone);
        // Compares only the yyyy-MM-dd prefix of the start time with the branch's current date, so
        // time of day is irrelevant. The start time must be non-null and at least ten characters
        // long.
        String startTime = appointment.getStartTime().substring(0, 10);
        if (today.equals(startTime)) {
            return true;
        }
        return false;
    }

    private Result getLastUpdateTime(Command cmd) throws QException {
        Integer branchId = (Integer) cmd.getParameter("branchId");
        // Returns the DAO's latest update time for the branch as a JSON result, which clients can
        // use with GET_APPOINTMENTS_BRANCH.
        String lastUpdateTime = appointmentDao.getLastUpdateTime(branchId);
        return new QPResult(lastUpdateTime, ResultType.JSON);
    }

    protected String getCurrentTimeForTimezone(String timezone) {
        // Protected so the notion of "today" can be overridden. It keeps the first ten characters,
        // the date part of the zone's current time.
        return timeUtilV2.getCurrentTimeAsString(timezone).substring(0, 10);
    }
}
