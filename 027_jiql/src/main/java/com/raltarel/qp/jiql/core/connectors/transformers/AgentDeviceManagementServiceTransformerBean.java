/*
 * Bridges agent-side device management calls to the core managers. Read methods combine stored
 * unit records from unitManager with live status from deviceManager into DTOs. Event and command
 * methods copy the incoming DTO's name, type and parameters into core event or command objects and
 * hand them to deviceManager. System events instead go to the event listener registry reached
 * through connectionManager. The three managers are injected through setters, and each method uses
 * the ones it needs without a null check.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.connectors.dto.Command;
import com.raltarel.qp.api.connectors.dto.Device;
import com.raltarel.qp.api.connectors.dto.Event;
import com.raltarel.qp.api.connectors.dto.Result;
import com.raltarel.qp.api.connectors.dto.TinyDevice;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.dto.Unit;
import com.raltarel.qp.api.device.DeviceCommand;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceState;
import com.raltarel.qp.api.device.UnitState;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.connectors.transformers.DeviceManagementServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDeviceManagementServiceTransformerBean implements DeviceManagementServiceTransformer {

	private static final Logger log = LoggerFactory
			.getLogger(AgentDeviceManagementServiceTransformerBean.class);

	ConnectionManager connectionManager;

	DeviceManager deviceManager;

	UnitManager unitManager;

	/**
	 * Builds one summary per stored unit of the branch, in the order unitManager returns them, and
	 * asks deviceManager for each unit's live state, so n units cost n status lookups.
	 */
	@Override
	public List<TinyUnit> getUnits(Integer branchId) throws QException {
		List<UnitJpa> units = unitManager.getUnits(branchId);
		List<TinyUnit> tinyUnits = new ArrayList<>(units.size());
		for (UnitJpa unit : units) {
			TinyUnit u = new TinyUnit();
			u.setId(unit.getId());
			u.setUnitId(unit.getUnitId());
			u.setUnitType(unit.getUnitType());
			UnitState unitState = deviceManager.getUnitStatus(unit.getId());
			u.setOnLine(unitState.getOnLine());
			u.setErrorCode(unitState.getStatusCode());
			tinyUnits.add(u);
		}
		return tinyUnits;
	}

	/**
	 * Fills in live status first, then the stored fields, then the device list from getDevices,
	 * then the configuration. When the stored unit has no configuration the parameter map is left
	 * unset rather than empty, unlike getDevice, which always supplies a map.
	 */
	@Override
	public Unit getUnit(Integer branchId, Long unitId) throws QException {
		Unit dto = new Unit();
		// Status
		UnitState unitState = deviceManager.getUnitStatus(unitId);
		dto.setErrorCode(unitState.getStatusCode());
		dto.setStatusMessage(unitState.getData());
		dto.setOnLine(unitState.getOnLine());
		// Jpa
		UnitJpa jpa = unitManager.getUnit(unitId);
		dto.setId(jpa.getId());
		dto.setUnitId(jpa.getUnitId());
		dto.setTemplate(jpa.getTemplate());
		dto.setUnitType(jpa.getUnitType());
		// Devices
		dto.setDevices(getDevices(branchId, unitId));
		// Configuration
		Configuration configuration = jpa.getConfiguration();
		if (configuration != null) 
		{
			// Copies every configuration parameter by name. ConcurrentHashMap rejects null values,
			// so a parameter whose value is null throws NullPointerException here.
			Map<String, Object> dtoMap = new ConcurrentHashMap<>();
			for (String s : configuration.getParameterNames()) 
				dtoMap.put(s, configuration.get(s));
			dto.setParameterMap(dtoMap);
		}

		return dto;
	}

	/**
	 * Sets the connection state and error code on each element of the list that unitManager
	 * returns, with one status lookup per device, and returns that same list.
	 */
	@Override
	public List<TinyDevice> getDevices(Integer branchId, Long unitId)
			throws QException {
		List<TinyDevice> devices = unitManager.getTinyDevices(unitId);

		for (TinyDevice device : devices) {
			DeviceState state = deviceManager.getDeviceStatus(device.getId());
			device.setConnected(state.isConnected());
			device.setErrorCode(state.getStatusCode());
		}

		return devices;
	}

	/**
	 * Returns null when deviceManager has no device with this id. Otherwise it takes the name and
	 * configuration from the device, and the hardware id, timestamp, connection, error code and
	 * status message from a separate status lookup.
	 */
	@Override
	public Device getDevice(Integer branchId, Long unitId, Long deviceId)
			throws QException {
		com.raltarel.qp.api.device.Device device = deviceManager
				.getDevice(deviceId);

		if (device != null) {
			Device deviceDTO = new Device();
			deviceDTO.setId(deviceId);
			deviceDTO.setName(device.getName());
			deviceDTO.setParameterMap(transformConfiguration(device
					.getConfiguration()));
			DeviceState status = deviceManager.getDeviceStatus(deviceId);
			deviceDTO.setHwId(status.getHardwareId());
			deviceDTO.setTimeStamp(status.getTimeStamp());
			deviceDTO.setConnected(status.isConnected());
			deviceDTO.setErrorCode(status.getStatusCode());
			deviceDTO.setStatusMessage(status.getData());
			return deviceDTO;
		}
		return null;
	}

	/**
	 * A unit event becomes a QPEvent tagged with the unit id, while a device event becomes a
	 * DeviceEvent; both go through the same deviceManager.handleEvent.
	 */
	@Override
	public void handleUnitEvent(Long unitId, Event event) throws QException {
		QPEvent qpEvent = new QPEvent(event.getName(), event.getType());
		qpEvent.setUnitId(unitId);
		qpEvent.setParameters(transformParameters(event.getParameters()));
		deviceManager.handleEvent(qpEvent);
	}

	/**
	 * Forwards the command's name, type, parameters and the unit id to deviceManager, then copies
	 * the internal result's value and result type into the connector Result.
	 */
	@Override
	public Result handleUnitCommand(Long unitId, Command command)
			throws QException {
		QPCommand qpCommand = new QPCommand(command.getName(), command.getType());
		qpCommand.setParameters(transformParameters(command.getParameters()));
		qpCommand.setUnitId(unitId);
		com.raltarel.qp.api.command.Result internalResult = deviceManager
				.handleCommand(qpCommand);
		return new Result(internalResult.getResult(),
				internalResult.getResultType());
	}

	@Override
	public void handleDeviceEvent(Long deviceId, Event event) throws QException {
		DeviceEvent deviceEvent = new DeviceEvent(deviceId, event.getName());
		deviceEvent.setParameters(transformParameters(event.getParameters()));
		deviceManager.handleEvent(deviceEvent);
	}

	/**
	 * Dispatches only when deviceId is greater than 100000000000 and the command has both a name
	 * and a type. Otherwise it throws E1218 carrying the command's text, so the result is never
	 * returned as null.
	 */
	@Override
	public Result handleDeviceCommand(Long deviceId, Command command)
			throws QException {

		Result result = null;
		if (deviceId > 100000000000L && command.getName() != null
				&& command.getType() != null) {
			DeviceCommand deviceCommand = new DeviceCommand(deviceId,
					command.getName());
			deviceCommand.setParameters(transformParameters(command
					.getParameters()));

			com.raltarel.qp.api.command.Result internalResult = deviceManager
					.handleCommand(deviceCommand);
			result = new Result(internalResult.getResult(),
					internalResult.getResultType());
		} else {
			throw new QException(QExceptionCode.E1218, new String[] { command.toString() });
		}

		return result;

	}

	/**
	 * Events with no type, or with a name shorter than two characters, are dropped without any
	 * error. Otherwise the event goes to subscribers through the listener registry rather than to
	 * deviceManager.
	 */
	@Override
	public void handleSystemEvent(Integer branchId, Event event)
			throws QException {
		if (event.getType() != null && event.getName() != null
				&& event.getName().length() > 1) {
			if (log.isDebugEnabled()) {
				log.debug("Handling system event [{}]", event);
			}
			QPEvent qpEvent = new QPEvent(event.getName(), event.getType());
			Map<String, Object> parameters = event.getParameters();
			if (parameters != null) {
				for (String parameter : parameters.keySet()) {
					// Each value is cast to Serializable, so a value that is not serializable
					// throws ClassCastException.
					qpEvent.setParameter(parameter,
							(Serializable) parameters.get(parameter));
				}
			}
			// Set after the copy loop, so it overwrites any branchId parameter the event already
			// carried.
			qpEvent.setParameter("branchId", branchId);
			connectionManager.getEventListenerRegistryBean().notifySubscriber(
					qpEvent);
		}

	}

	/**
	 * A null configuration yields a fresh empty map, so callers always get a map to set.
	 */
	private Map<String, Object> transformConfiguration(Configuration configuration) {
		if (configuration != null) {
			Map<String, Object> dtoMap = new ConcurrentHashMap<>();
			for (String s : configuration.getParameterNames()) {
				dtoMap.put(s, configuration.get(s));
			}
			return dtoMap;
		} else {
			return new ConcurrentHashMap<>();
		}
	}

	/**
	 * Converts loosely typed DTO parameters for core events and commands. A null map yields an
	 * empty map, a value that is not Serializable throws ClassCastException, and a null value
	 * throws NullPointerException from ConcurrentHashMap.
	 */
	private Map<String, Serializable> transformParameters(Map<String, Object> map) {
		if (map != null) {
			Map<String, Serializable> serialMap = new ConcurrentHashMap<>();
			for (String s : map.keySet()) {
				serialMap.put(s, (Serializable) map.get(s));
			}
			return serialMap;
		} else {
			return new ConcurrentHashMap<>();
		}
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public void setUnitManager(UnitManager unitManager) {
		this.unitManager = unitManager;
	}

}
