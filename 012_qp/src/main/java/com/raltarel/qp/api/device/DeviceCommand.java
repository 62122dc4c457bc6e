/*
 * Serializable command aimed at one device whose type is always DEVICE, carrying a thread-safe
 * parameter map in which setting null removes a name.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A command sent to one device.
 */
public class DeviceCommand implements Command {

	private static final long serialVersionUID = 1L;
	protected String command;
	protected Long unitId;
	/**
	 * ConcurrentHashMap refuses null values, which is why setParameter removes the entry on null
	 * instead of putting it; a null name still throws.
	 */
	protected Map<String, Serializable> parameters = new ConcurrentHashMap<>(5);

	public DeviceCommand() {
	}

	/**
	 * The id given here is stored as the unit id, and getUnitId returns it.
	 */
	public DeviceCommand(Long deviceId, String command) {
		this.unitId = deviceId;
		this.command = command;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE;
	}

	@Override
	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	@Override
	public void setParameter(String name, Serializable value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}

	@Override
	public Serializable getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, Serializable> getParameters() {
		return parameters;
	}

	/**
	 * Replaces the map outright, so from then on the given map's own null handling and thread
	 * safety apply.
	 */
	public void setParameters(Map<String, Serializable> parameters) {
		this.parameters = parameters;
	}

	@Override
	public Set<String> getParameterNames() {
		// Returns the live key view, so later parameter changes show through it.
		return parameters.keySet();
	}
}
