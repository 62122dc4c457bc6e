/*
 * Implements the appointment operations on top of AppointmentDao, converting between persisted
 * AppointmentJpa entities and the Appointment DTO. Reads go from the DAO through
 * AppointmentConverter to a DTO. Writes first copy the DTO fields onto an entity in
 * fromAppointment and then hand it to the DAO. Outgoing changes are wrapped in QPCommand objects
 * of type APPOINTMENT, tagged with proxy user data and sent through ConnectionManager.
 * deleteOldAppointments combines these paths per branch: it reads a retention period from a system
 * parameter, uses VisitManager to spare appointments that have a visit, and reports a status
 * before deleting.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.aaa.ProxyOriginUtil;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.appointment.AppointmentJPQLHelper;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AppointmentManagerBean implements AppointmentManager {
    
    private static final Logger log = LoggerFactory.getLogger(AppointmentManagerBean.class);

    private AppointmentDao appointmentDao;
    
    private ConnectionManager connectionManager;

    private BranchManager branchManager;
    private VisitManager visitManager;

    private AppointmentConverter appointmentConverter;

    /**
     * These two utilities are created here rather than set through the setters the other
     * collaborators use.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private ProxyOriginUtil proxyOriginUtil = new ProxyOriginUtil();
    
    private SystemParameterCache systemParameterCache;
    
    /**
     * This is injected on the field. fromAppointment uses it to resolve each DTO customer into a
     * CustomerJpa.
     */
    @Autowired
    private AppointmentCustomerManager appointmentCustomerManager;
    
    /**
     * @param appointmentDao the appointmentDao to set
     */
    public void setAppointmentDao(AppointmentDao appointmentDao) {
        this.appointmentDao = appointmentDao;
    }

    /**
     * @param connectionManager the connectionManager to set
     */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
    
    /**
     * @param visitManager the visitManager to set
     */
    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }
    
    /**
     * @param appointmentConverter the appointmentConverter to set
     */
    public void setAppointmentConverter(AppointmentConverter appointmentConverter) {
        this.appointmentConverter = appointmentConverter;
    }


    @Override
    public List<Appointment> getAppointments(Integer branchId)
            throws QException {
        // Reuses the free-text search with the single field branchId, then converts each entity it
        // finds.
        return toAppointmentList(appointmentDao.findByFreeText(new String[]{"branchId"}, new Object[]{branchId}));
    }

    @Override
    public Appointment getAppointment(Integer id) throws QException {
        AppointmentJpa appointmentJpa = appointmentDao.findAppointment(id);
        return appointmentConverter.toAppointment(appointmentJpa);
    }

    @Override
    public AppointmentJpa findById(Integer id) throws QException {
        return appointmentDao.findById(id);
    }

    public Appointment getAppointment(String externalId)
            throws QException {
        List<AppointmentJpa> appointmentJpas = appointmentDao
                .findByExternalId(externalId);
        // Several rows may share an external id. Only the first one the DAO returns is converted,
        // and null means none exist.
        if (!appointmentJpas.isEmpty()) {
            log.debug("{} appointments found for externalId '{}'", appointmentJpas.size(), externalId);
            return appointmentConverter.toAppointment(appointmentJpas.get(0));
        }
        log.debug("No appointments found for externalId '{}'", externalId);
        return null;
    }

    @Override
    public List<Appointment> findAppointments(UriInfo uriInfo)
            throws QException {
        // For a path ending in appointments;branchId=3;status=CREATED, extractSearchValues fills
        // the fields [branchId, status] and the values ["3", "CREATED"], which become the
        // free-text criteria.
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<Object> valueList = new ArrayList<Object>();
        List<PathSegment> pathSegments = uriInfo.getPathSegments();
        Iterator<PathSegment> it = pathSegments.iterator();
        extractSearchValues(fieldList, valueList, it);

        // A request with no criteria is rejected with E8062, the same code used for an invalid
        // field name.
        if (fieldList.size() == 0 || valueList.size() == 0) {
            throw new QException(QExceptionCode.E8062);
        }

        if (fieldList.size() == valueList.size()) {
            if (log.isDebugEnabled())
            log.debug("Searching for appointment by {} with values {}", (Object)fieldList.toArray(new String[0]), (Object)valueList.toArray(new Object[0]));

            List<AppointmentJpa> appointmentJpas = appointmentDao
                    .findByFreeText(fieldList.toArray(new String[0]), valueList
                            .toArray(new Object[0]));
            return toAppointmentList(appointmentJpas);
        } else {
            // E8063 carries both list sizes as its message arguments.
            throw new QException(QExceptionCode.E8063, ""+fieldList.size(), ""+valueList.size());
        }
    }

    @Override
    public List<Appointment> findAppointments(Integer branchId, Integer resourceId,
                                              Integer resourceGroupId, String fromDate, String toDate,
                                              String updateTimeFrom, String updateTimeTo, Integer maxResults) throws QException {


        // AppointmentJPQLHelper builds the where clause from the filter arguments, and maxResults
        // is handed to the DAO along with it.
        String whereClause = AppointmentJPQLHelper.makeJpqlForDeclarativeSearch(branchId, resourceId, resourceGroupId, fromDate, toDate, updateTimeFrom, updateTimeTo);
        return toAppointmentList(appointmentDao.findByWhere(whereClause, maxResults));
    }

    public void updateAppointment(Integer id, Appointment appointment)
            throws QException {
        AppointmentJpa appointmentJpa = appointmentDao.findById(id);
        // An unknown id turns the update into a create that uses the DTO's own fields, including
        // its id.
        if (appointmentJpa == null) {
            createAppointment(appointment);
        } else {
            // Only appointments still in CREATED are overwritten. For any other status the local
            // record is left as it is, and the skip is only logged at debug level.
            if (appointmentJpa.getStatus().equals(AppointmentStatus.CREATED)) {
                // The old update time must be read first, because fromAppointment overwrites it
                // with the DTO's value and the DAO update takes the previous value as well.
                String oldUpdateTime = appointmentJpa.getUpdateTime();
                fromAppointment(appointmentJpa, appointment);
                appointmentDao.update(appointmentJpa, oldUpdateTime);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping update of appointment {} from central as it has status that is not CREATED ({})", appointmentJpa.getId(), appointmentJpa.getStatus().name());
                }
            }
        }
    }

    @Override
    public boolean updateAppointmentStatus(EventTime eventTime, Integer appointmentId,
                                        AppointmentStatus appointmentStatus) throws QException {
        // A null id yields false without touching the DAO.
        if (appointmentId != null) {
            AppointmentJpa appointmentJpa = null;

            // A failed lookup is handled the same way as a missing row: it is logged as an error
            // and false is returned.
            try {
                appointmentJpa = appointmentDao.findById(appointmentId);
            } catch (QException ex) {
                // a failed lookup is treated as a missing appointment below
            }

            if (appointmentJpa == null) {
                log.error("The appointment with id {} does not exist at the Queue Agent. This is allowed when the CFM Engine tries to update an appointment", appointmentId);
                return  false;
            } else {
                // The previous update time is kept before it is replaced, as in updateAppointment,
                // and passed to the DAO update.
                String oldUpdateTime = appointmentJpa.getUpdateTime();
                appointmentJpa.setStatus(appointmentStatus);
                // The event time is reformatted to the pattern yyyy-MM-dd'T'HH:mm:ss. It becomes
                // both the stored update time and the time reported in the status command.
                appointmentJpa.setUpdateTime(timeUtilV2.reformat(eventTime.getEventTime(), "yyyy-MM-dd'T'HH:mm:ss"));
                appointmentJpa = appointmentDao.update(appointmentJpa, oldUpdateTime);

                // The result reflects the send, not the save. The local status change stays even
                // when this returns false.
                return sendAppointmentUpdateStatusToCentral(appointmentJpa.getId(), appointmentStatus, appointmentJpa.getUpdateTime());
            }
        }
        return false;
    }

	public void sendAppointmentUpdateToCentral(Integer id,
			Appointment appointment) throws QException {
		// Sends the DTO serialized to JSON together with the appointment id.
		Command cmd = new QPCommand("UPDATE", CommandType.APPOINTMENT);
		cmd.setParameter("appointmentId", id);
		cmd.setParameter("appointment", JsonUtil.convert(appointment));
		// An error whose code equals E3123 is dropped and the method returns normally. Any other
		// QException is rethrown to the caller.
		try {
			sendCommand(cmd);
		} catch (QException e) {
			if (e.getErrorCode() != QExceptionCode.E3123.getCode()) {
				throw e;
			}
		}
	}

    @Override
    public void sendAppointmentGenericEventToCentral(Integer branchId, Integer appointmentId, String eventName,
                                                     Map<String, Object> parameters) throws QException {
        Command cmd = new QPCommand("GENERIC", CommandType.APPOINTMENT);
        cmd.setParameter("appointmentId", appointmentId);
        cmd.setParameter("branchId", branchId);
        cmd.setParameter("appointmentEventTypeName", eventName);
        cmd.setParameter("appointmentEventParameter", JsonUtil.convert(parameters));
        // Attaches the proxy data itself and calls ConnectionManager directly, which is the same
        // work sendCommand does, and discards the Result.
        proxyOriginUtil.attachProxyUserDataToCommand(cmd);
        connectionManager.sendCommand(cmd);
    }

    public boolean sendAppointmentUpdateStatusToCentral(Integer id,
                                                     AppointmentStatus status, String updateTime) throws QException {
        // The flag starts true and turns false when sending throws a QException. The finally block
        // returns this flag as the method's result.
        boolean sendEventSuccess = true;
        Command cmd = new QPCommand("UPDATE_APPOINTMENT_STATUS", CommandType.APPOINTMENT);
        cmd.setParameter("appointmentId", id);
        // The status is sent as the name of its enum constant.
        cmd.setParameter("appointmentStatus", status.name());
        cmd.setParameter("appointmentUpdateTime", updateTime);
        try {
            sendCommand(cmd);
        } catch (QException e) {
            sendEventSuccess = false;
            if (e.getErrorCode() != QExceptionCode.E3123.getCode()) {
                throw e;
            }
        } finally {
            return sendEventSuccess;
        }
    }

    public AppointmentJpa createAppointment(Appointment appointment)
            throws QException {
        // A new entity is filled from the DTO, including its id, before the DAO stores it.
        AppointmentJpa appointmentJpa = new AppointmentJpa();
        fromAppointment(appointmentJpa, appointment);
        // Any Throwable from the DAO, not only a QException, is rewrapped as E2000. Only the
        // original message is kept.
        try {
            appointmentJpa = appointmentDao.create(appointmentJpa);
            return appointmentJpa;
        } catch (Throwable t) {
            // we can get other exceptions then QException here
            throw new QException(QExceptionCode.E2000, t.getMessage());
        }
    }

	public Appointment sendAppointmentCreateToCentral(Appointment appointment)
			throws QException {

		Command cmd = new QPCommand("CREATE", CommandType.APPOINTMENT);
		cmd.setParameter("appointment", JsonUtil.convert(appointment));
		// The Result payload is converted back into an Appointment, so the caller gets the
		// appointment as returned by the receiver.
		Result result = sendCommand(cmd);
		return JsonUtil.convert(result.getResult(), Appointment.class);
	}

	/**
	 * Every command sent through here has the proxy user data attached before ConnectionManager
	 * sends it. The Result is passed back to the caller.
	 */
	private Result sendCommand(Command cmd) throws QException {
		proxyOriginUtil.attachProxyUserDataToCommand(cmd);
		return connectionManager.sendCommand(cmd);
	}

    public void deleteAppointment(Integer id) throws QException {
        AppointmentJpa appointmentJpa = appointmentDao.findAppointment(id);
        // The customer collection is emptied before deletion so the appointment's links to its
        // customers go away. Customers left without any appointment are what the unlinked-customer
        // delete in CustomerJPQLHelper removes.
        appointmentJpa.getCustomers().clear();
        appointmentDao.delete(appointmentJpa);
    }

	public void sendAppointmentDeleteToCentral(Integer id) throws QException {
		// Only the id is sent, and no local row is touched.
		Command cmd = new QPCommand("DELETE", CommandType.APPOINTMENT);
		cmd.setParameter("appointmentId", id);
		sendCommand(cmd);

	}


    @Override 
    public List<Appointment> getAllAppointments()
            throws QException {
        // All ids are loaded first, then each appointment is fetched through getAppointment with
        // one lookup per id, so the list follows the id order.
        List<Integer> ids = appointmentDao.getAllIds();
        List<Appointment> appointments = new ArrayList<Appointment>();
        for (Integer id : ids) {
            Appointment appointment = getAppointment(id);
            appointments.add(appointment);
        }
        return appointments;
    }




    public void deleteOldAppointments() throws QException {
        // This is the retention period in days, read as text and parsed separately for each
        // branch.
        String deleteOlderThan = systemParameterCache.getSystemParameterValue("appointment.sync.delete.older.than.noofdays");

        List<Branch> branches = branchManager.findAllBranches();
        // The cutoff is computed in each branch's own time zone, so branches in different zones
        // get different cutoffs in the same run.
        for (Branch branch : branches) {
            // get oldest timestamp to save
            String oldestDateToSave = getOldestTimeStampToSave(deleteOlderThan, branch);

            // find appointments to delete
            List<AppointmentJpa> appointments = appointmentDao.getAppointmentsOlderThan(oldestDateToSave, branch.getId());
            for (AppointmentJpa appointment : appointments) {

                // Appointments that already have a visit at their branch are kept regardless of
                // their age.
                VisitJpa visit = visitManager.getVisitForAppointment(appointment.getId(), appointment.getBranch().getId());
                if (visit == null) {

                    // An appointment still in CREATED is first marked NEVER_ARRIVED with the
                    // branch's current time. It is deleted only if reporting that status returns
                    // true, and otherwise it stays. Appointments with any other status are deleted
                    // directly.
                    if (appointment.getStatus() == AppointmentStatus.CREATED) {
                        log.debug("Setting NEVER_ARRIVED status for appointment with id '{}'", appointment.getId());
                        String timeZone = branch.getTimeZone().getID();
                        String now = timeUtilV2.getCurrentTimeAsString(timeZone);

                        boolean success = updateAppointmentStatus(new EventTime(now), appointment.getId(), AppointmentStatus.NEVER_ARRIVED);
                        if (success) {
                            deleteAppointment(appointment);
                        }
                    } else {
                        deleteAppointment(appointment);
                    }
                }
            }
        }
    }


    /**
     * Performs the same removal as the public deleteAppointment, but for an entity that is already
     * loaded, and logs the id.
     */
    private void deleteAppointment(AppointmentJpa appointment) throws QException {
        log.debug("Deleteing appointment with id '{}'", appointment.getId());
        appointment.getCustomers().clear();
        appointmentDao.delete(appointment);
    }

    @Override
    public void deleteAppointmentsForBranch(Integer branchId) throws QException {
        log.debug("Deleteing all appointments with for branch wiht id '{}'", branchId);
        // Removes every appointment of the branch one entity at a time, whatever its status or
        // age, first clearing its customer links.
        List<AppointmentJpa> appointments = appointmentDao.getAppointmentsForBranch(branchId);
        for (AppointmentJpa appointment : appointments) {
            appointment.getCustomers().clear();
            appointmentDao.delete(appointment);
        }
    }

    /**
     * A parameter of 30 gives now minus 30 days in the branch's zone, formatted without a zone. A
     * value of 0 or a negative value is raised to 1, so the cutoff is always at least one day
     * back. A non-numeric or null parameter makes Integer.parseInt throw NumberFormatException.
     */
    private String getOldestTimeStampToSave(String deleteOlderThan, Branch branch) {
        String timeZone = branch.getTimeZone().getID();
        DateTime now = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
        Integer noOfDays = Integer.parseInt(deleteOlderThan);
        if (noOfDays.intValue() < 1) {
            noOfDays = 1;
        }
        DateTime oldestDateToSave = now.minusDays(noOfDays);
        return timeUtilV2.formatAsStringWithoutTimezone(oldestDateToSave);
    }


    /**
     * Converts each entity in the list's order. An empty list gives an empty result.
     */
    private List<Appointment> toAppointmentList(
            List<AppointmentJpa> appointmentJpaList) throws QException {
        List<Appointment> appointmentList = new ArrayList<Appointment>();
        for (AppointmentJpa appointmentJpa : appointmentJpaList) {
            appointmentList.add(appointmentConverter.toAppointment(appointmentJpa));
        }
        return appointmentList;
    }

    /**
     * Both collections are cleared before being refilled, so the entity ends up with exactly the
     * DTO's services and customers. The branch is resolved through BranchManager from the DTO's
     * branch id.
     */
    private void fromAppointment(AppointmentJpa appointmentJpa,
            Appointment appointment) throws QException {
        BranchJpa branch = branchManager.getBranch(appointment.getBranchId());
        appointmentJpa.getServiceIds().clear();
        appointmentJpa.getCustomers().clear();
        appointmentJpa.setId(appointment.getId());
        appointmentJpa.setExternalId(appointment.getExternalId());
        appointmentJpa.setBranch(branch);

        appointmentJpa.setResourceId(appointment.getResourceId());
        appointmentJpa.setResourceName(appointment.getResourceName());
        appointmentJpa.setResourceGroupId(appointment.getResourceGroupId());
        appointmentJpa.setResourceGroupName(appointment.getResourceGroupName());
        
        // Only the id of each service is stored on the entity.
        for (AppointmentService service : appointment.getServices()) {
            appointmentJpa.getServiceIds().add(service.getId());
        }
        for (GenericCustomer customer : appointment.getCustomers()) {
            CustomerJpa customerJpa = appointmentCustomerManager.getCustomer(customer);
            appointmentJpa.getCustomers().add(customerJpa);
        }
        appointmentJpa.setStartTime(appointment.getStartTime());
        appointmentJpa.setEndTime(appointment.getEndTime());
        appointmentJpa.setUpdateTime(appointment.getUpdateTime());
        appointmentJpa.setStatus(appointment.getStatus());
        // The DTO's properties map is stored as the entity's custom fields.
        appointmentJpa.setCustomFields(appointment.getProperties());
    }

    /**
     * Only the matrix parameters on a segment named exactly appointments are read, and other
     * segments are skipped. Only the first value of each key is kept, so ;status=A;status=B
     * searches for A. A key that is not a dotted identifier path aborts the whole search with
     * E8062.
     */
    private static void extractSearchValues(ArrayList<String> fieldList,
            ArrayList<Object> valueList, Iterator<PathSegment> it) throws QException {
        while (it.hasNext()) {
            PathSegment searchParamSeg = it.next();
            String pathSegName = searchParamSeg.getPath();
            if ("appointments".equals(pathSegName)) {
                MultivaluedMap<String, String> matrixParameters = searchParamSeg
                        .getMatrixParameters();
                for (Iterator<String> it2 = matrixParameters.keySet()
                        .iterator(); it2.hasNext();) {
                    String key = it2.next();
                    if (!isAttributePath(key)) {
                        throw new QException(QExceptionCode.E8062);
                    }
                    fieldList.add(key);
                    valueList.add(matrixParameters.get(key).get(0));
                }
            }
        }
    }

    /**
     * Accepts dot-separated Java identifiers. For example, branch.id passes, while a..b, 1abc,
     * status=x and a trailing a. are rejected; the -1 split limit keeps the trailing empty part so
     * it can be caught. Characters that Java treats as ignorable in identifiers are rejected too.
     */
    private static boolean isAttributePath(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String findLastUpdateTime(Integer branchId, String date) throws QException {
        return appointmentDao.findLastUpdateTime(branchId, date);
    }

    @Override
    public List<Appointment> getAppointmentsUpdatedAfter(Integer branchId, String lastUpdateTimeCentral) throws QException {
        return toAppointmentList(appointmentDao.getAppointmentsUpdatedAfter(branchId, lastUpdateTimeCentral));
    }

    @Override
    public List<Appointment> getTodaysAppointmentByCustomer(Long customerId) throws QException {
        // The first ten characters of the server time string are used as the date given to the
        // DAO. A string shorter than ten characters would make substring throw.
        String today = timeUtilV2.getServerTimeAsString().substring(0, 10);
        return toAppointmentList(appointmentDao.getAppointmentsByCustomerAndDate(customerId, today));
    }

    @Override
    public void evictAppointmentCacheForCustomer(Long customerId) throws QException {
        // Every appointment linked to the customer is evicted from the DAO's cache one by one.
        List<AppointmentJpa> appointments = appointmentDao.getAppointmentsByCustomer(customerId);
        for (AppointmentJpa appointment : appointments) {
            appointmentDao.evictAppointmentFromCache(appointment);
        }
    }

}
