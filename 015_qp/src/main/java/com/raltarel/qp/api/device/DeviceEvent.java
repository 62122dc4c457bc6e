/*
 * Holds one event raised by a device: a name, a time string, the unit id and a parameter map that
 * can be used from several threads. The event type starts as DEVICE and no method here changes it.
 * Events come from an explicit id and name, optionally with a time, or are copied from any other
 * Event.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.util.TimeUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event from a device.
 */
public class DeviceEvent implements Event {
    private static final long serialVersionUID = 1L;
	protected String eventName;
	protected EventType eventType = EventType.DEVICE;
	protected String eventTime;
	protected Long unitId;
	/**
	 * Null values are never stored: setParameter removes the key instead, since a
	 * ConcurrentHashMap throws on a null key or value.
	 */
	protected Map<String, Serializable> parameters = new ConcurrentHashMap<>(5);

	public DeviceEvent() {
	}
	
	/**
	 * The copy takes name, time and unit id but not the type, so the copy stays DEVICE. Each
	 * parameter goes through setParameter into this event's own map, so entries with null values
	 * are skipped.
	 */
	public DeviceEvent(Event e) {
		this.eventName = e.getEventName();
		this.eventTime = e.getEventTime();
		this.unitId = e.getUnitId();
		Map<String, Serializable> parametersCopy = e.getParameters();
		if (parametersCopy != null) {
			for (String key : parametersCopy.keySet()) {
				setParameter(key, parametersCopy.get(key));
			}
		}
	}

	/**
	 * The time is stamped from TimeUtil when the object is built, not when the event is sent.
	 */
	public DeviceEvent(Long deviceId, String eventName) {
		this.unitId = deviceId;
		this.eventName = eventName;
		this.eventTime = TimeUtil.getCurrentLocalTimeAsString();
	}
	
	public DeviceEvent(Long deviceId, String eventName, String eventTime) {
		this.eventName = eventName;
		this.eventTime = eventTime;
		this.unitId = deviceId;
	}

	@Override
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@Override
	public EventType getEventType() {
		return eventType;
	}
	
	@Override
	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public Long getDeviceId() {
		return unitId;
	}

	@Override
	public Long getUnitId() {
		return unitId;
	}
	
	public void setUnitId(Long deviceId) {
		this.unitId = deviceId;
	}
	
	@Override
	public void setParameter(String name, Serializable value) {
		// With the default map, a null name throws NullPointerException.
		if (value == null) {
			if (getParameters().containsKey(name)) {
				getParameters().remove(name);
			}
		} else {
			getParameters().put(name, value);
		}
	}

	@Override
	public Serializable getParameter(String parameterName) {
		return getParameters().get(parameterName);
	}

	@Override
	public Map<String, Serializable> getParameters() {
		// Rebuilds an empty map after setParameters(null), so the parameter methods never work on
		// null.
		if (this.parameters == null) {
			this.parameters = new ConcurrentHashMap<>();
		}
		return this.parameters;
	}

	@Override
	public Set<String> getParameterNames() {
		// The key set is a live view of the map, so later setParameter calls show up in it.
		return getParameters().keySet();
	}

	/**
	 * The caller's map is kept as given and not copied, so later changes either side are shared.
	 */
	public void setParameters(Map<String, Serializable> parameters) {
		this.parameters = parameters;
	}
	
	@Override
	public String toString() {
		// The type is always written as DEVICE, whatever eventType holds; a null name prints as
		// null. Example: {"event":"X", "type":"DEVICE", "ts":"null", "uid":"7"}.
		return new StringBuilder("{ \"event\":\"").append(this.eventName)
				.append("\", \"type\":\"").append(EventType.DEVICE.name())
				.append("\", \"ts\":\"").append(this.eventTime != null ? this.eventTime : "null")
				.append("\", \"uid\":\"").append(this.unitId != null ? this.unitId : "null")
				.append("\" }").toString();
	}
}
