/*
 * A unit that extends TinyUnit with a template, its devices, command and event names, a free-form
 * parameter map and a status message. All added fields start null and are set only through
 * setters.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Unit extends TinyUnit implements Serializable {

	private String template;

	/**
	 * The getters hand back the held collection references directly. Changing a returned list or
	 * map therefore changes this unit.
	 */
	private List<TinyDevice> devices;

	private List<String> unitCommands;

	private List<String> unitEvents;

	/**
	 * Values are untyped, so readers must cast each one to its expected type.
	 */
	private Map<String, Object> parameterMap;
	
	private String statusMessage;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public List<TinyDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<TinyDevice> devices) {
		this.devices = devices;
	}

	public List<String> getUnitCommands() {
		return unitCommands;
	}

	public void setUnitCommands(List<String> unitCommands) {
		this.unitCommands = unitCommands;
	}

	public List<String> getUnitEvents() {
		return unitEvents;
	}

	public void setUnitEvents(List<String> unitEvents) {
		this.unitEvents = unitEvents;
	}

	public Map<String, Object> getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Map<String, Object> parameterMap) {
		this.parameterMap = parameterMap;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
