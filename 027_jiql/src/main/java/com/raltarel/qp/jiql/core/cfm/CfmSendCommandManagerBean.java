/*
 * Builds QPCommands from CFM staff, service-point and visit events and hands each one to the
 * DeviceManager injected through setDeviceManager. Each send method builds a UNIT-type command
 * carrying a command name, a target unit id and the event time, adds parameters, logs the command
 * at debug level, then calls handleCommand. Visit commands copy visit parameters first, then event
 * parameters, then fixed keys such as visitId, branchId and ticket, so later writes win when keys
 * collide. No send method catches anything, so a QException reaches the caller.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CfmSendCommandManagerBean {
    private final Logger log = LoggerFactory.getLogger(CfmSendCommandManagerBean.class);
    private DeviceManager deviceManager;

    @Autowired
    public void setDeviceManager(DeviceManager deviceManager) {
	this.deviceManager = deviceManager;
    }

    public void sendCommandForStaffEvent(StaffEventJpa staffEvent) throws QException {
	// A staff event with a null unit id, or unit id 0, sends nothing and is not logged.
	if (staffEvent.getUnitId() != null && staffEvent.getUnitId() != 0) {

	    logDebugForStaffEvent(staffEvent);

	    QPCommand qpCommand = createCommand(staffEvent);

	    deviceManager.handleCommand(qpCommand);
	}
    }

    public void sendCommandForServicePointEvent(ServicePointEventJpa servicePointEvent, ServicePointJpa servicePoint)
	    throws QException {

	QPCommand qpCommand = createQPCommand(servicePointEvent);

	logDebugForQPCommand(qpCommand, servicePointEvent.getBranchId(), servicePoint);

	deviceManager.handleCommand(qpCommand);
    }

    public void sendEndUserServicePointSession(StaffEventJpa event, boolean sendEvent) throws QException {

	if (log.isDebugEnabled()) {
	    Object[] debugParams = { event.getEventName(), event.getUnitId(), event.getUserId() };
	    log.debug("CFM end user service point session with event name {} and unit id {} and user id {}", debugParams);
	}

	// Only the event name, unit id, event time and userId go on this command; the staff event's
	// other parameters are not copied, and there is no unit-id check here.
	QPCommand qpCommand = createCommand(event.getEventName(), event.getUnitId(), event.getEventTime());
	qpCommand.setParameter("userId", event.getUserId());

	deviceManager.handleCommand(qpCommand);
    }

    public void sendCommandVisitCreate(VisitEventJpa visitEvent, UnitType origin) throws QException {

	QPCommand qpCommand = createCommand("PRINT", visitEvent.getVisit(), visitEvent);
	// The command name is fixed as PRINT, and the type parameter records the origin's enum name;
	// the target unit comes from the visit event.
	qpCommand.setParameter("type", origin.name());

	logDebugForQPCommand(qpCommand, visitEvent.getVisit());

	deviceManager.handleCommand(qpCommand);

    }

    public void sendCommandVisitCall(Long toUnitId, VisitEventJpa visitEvent, VisitJpa visit) throws QException {

	QPCommand qpCommand = createCommand(VisitEventType.VISIT_CALL.toString(), visit, visitEvent);

	// This replaces the unit id that createCommand took from the event, so the command targets
	// toUnitId instead.
	qpCommand.setUnitId(toUnitId);

	logDebugForQPCommand(qpCommand, visit);

	deviceManager.handleCommand(qpCommand);
    }

    /**
     * Send Command. Visit and event parameters are inserted as parameters to the command.
     * 
     * @param visitEvent
     */
    public void sendCommandForVisitEvent(VisitEventJpa visitEvent) throws QException {

	QPCommand qpCommand = createCommand(visitEvent.getEventName(), visitEvent.getVisit(), visitEvent);

	logDebugForQPCommand(qpCommand, visitEvent.getVisit());

	deviceManager.handleCommand(qpCommand);
    }

    /**
     * The other two createCommand overloads start from this; eventTime is set even when it is
     * null.
     */
    protected QPCommand createCommand(String command, Long unitId, String eventTime) {
	QPCommand qpCommand = new QPCommand();
	qpCommand.setCommand(command);
	qpCommand.setCommandType(CommandType.UNIT);
	qpCommand.setUnitId(unitId);
	qpCommand.setParameter("eventTime", eventTime);

	return qpCommand;
    }

    protected QPCommand createQPCommand(ServicePointEventJpa event) {
	QPCommand qpCommand = new QPCommand(event.getEventName(), CommandType.UNIT);
	qpCommand.setUnitId(event.getUnitId());
	qpCommand.setParameters(event.copyParameters());
	// Event parameters are copied first, so eventTime, branchId, user and userId override any
	// event parameters with the same names.
	qpCommand.setParameter("eventTime", event.getEventTime());
	qpCommand.setParameter("branchId", event.getBranchId());
	qpCommand.setParameter("user", event.getUserName());
	qpCommand.setParameter("userId", event.getUserId());
	return qpCommand;
    }

    protected QPCommand createCommand(String command, VisitJpa visit, VisitEventJpa visitEvent) {
	QPCommand qpCommand = createCommand(command, visitEvent.getUnitId(), visitEvent.getEventTime());
	// visit supplies only the parameter map; visitId, branchId, ticket and the appointment fields
	// come from visitEvent.getVisit(). visitEvent parameters overwrite visit parameters that share
	// a key, and the fixed keys below overwrite both.
	copyParametersToCommand(visit.getParameterMap(), qpCommand);
	copyParametersToCommand(visitEvent.getParameters(), qpCommand);
	qpCommand.setParameter("visitId", visitEvent.getVisit().getId());
	qpCommand.setParameter("branchId", visitEvent.getVisit().getBranchId());
	qpCommand.setParameter("ticket", visitEvent.getVisit().getTicketId());

	// Appointment keys are added only when the visit has an appointment id; appointmentStartTime
	// is then set even if it is null.
	if (visitEvent.getVisit().getAppointmentId() != null) {
	    qpCommand.setParameter("appointmentId", visitEvent.getVisit().getAppointmentId());
	    qpCommand.setParameter("appointmentStartTime", visitEvent.getVisit().getAppointmentStartTime());
	}
	return qpCommand;
    }

    protected QPCommand createCommand(StaffEventJpa event) {
	QPCommand qpCommand = createCommand(event.getEventName(), event.getUnitId(), event.getEventTime());
	copyParametersToCommand(event.getParameters(), qpCommand);
	return qpCommand;
    }

    /**
     * A null map adds nothing; keys already on the command are overwritten.
     */
    private void copyParametersToCommand(Map<String, Serializable> parameters, QPCommand qpCommand) {
	if (parameters != null) {
	    for (String key : parameters.keySet()) {
		qpCommand.setParameter(key, parameters.get(key));
	    }
	}
    }

    /**
     * The parameter string is built only when debug logging is on, which keeps the concatenation
     * off the normal path.
     */
    private void logDebugForQPCommand(QPCommand qpCommand, Integer branchId, ServicePointJpa servicePoint) {
	if (log.isDebugEnabled()) {
	    String parameters = getParametersAsString(qpCommand.getParameters());

	    Object[] params = { qpCommand.getCommand(), branchId, servicePoint.getName(), qpCommand.getUnitId(),
		    parameters };
	    log.debug("COMMAND {}, branch {}, servicePoint {}, unitId {}, Parameters: {}", params);
	}
    }

    private void logDebugForQPCommand(QPCommand qpCommand, VisitJpa visit) {
	if (log.isDebugEnabled()) {
	    String parameters = getParametersAsString(qpCommand.getParameters());

	    Object[] params = { qpCommand.getCommand(), visit.getBranchId(), visit.getTicketId(), qpCommand.getUnitId(),
		    parameters };
	    log.debug("COMMAND {}, branch {}, ticketId {}, unitId {}, Parameters: {}", params);
	}
    }

    private void logDebugForStaffEvent(StaffEventJpa staffEvent) {
	if (log.isDebugEnabled()) {
	    String parameters = getParametersAsString(staffEvent.getParameters());

	    Object[] params = { staffEvent.getEventName(), staffEvent.getBranchId(), staffEvent.getUnitId(), parameters };
	    log.debug("COMMAND {}, branch {}, unitId {}, Parameters: {}", params);
	}
    }

    /**
     * Renders the entries as "key : value | " in the map's iteration order. For example, a map of
     * a=1 gives "a : 1 | ", and a null or empty map gives an empty string.
     */
    private String getParametersAsString(Map<String, Serializable> parameters) {
	String parametersAsString = "";
	if (parameters != null) {
	    for (String key : parameters.keySet()) {
		parametersAsString += key + " : " + parameters.get(key) + " | ";
	    }
	}
	return parametersAsString;
    }
}
