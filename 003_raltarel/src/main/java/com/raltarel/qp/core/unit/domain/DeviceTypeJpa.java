/*
 * Maps the device_types table to a DeviceType and stores its parameters as one JSON text column,
 * with a transient HashMap as the working copy. Every setter that takes a map or a single
 * parameter updates the map and then writes the whole map back to JSON. getParameter parses the
 * JSON only when no map is cached, but getParameterNames parses it again on every call.
 * setParameters replaces only the JSON string and leaves any map that is already cached as it is.
 */
package com.raltarel.qp.core.unit.domain;

import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.util.JsonUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "device_types")
public class DeviceTypeJpa
implements DeviceType {
	@Id
	@Column(name="id")
    private Integer id;

	@Column(name="name")
	private String name;


	@Lob
	@Type(type = "org.hibernate.type.MaterializedClobType")
	@Column(name="parameters")
	private String parameters;

	/**
	 * Not persisted; stays null until a setter fills it or the JSON is parsed.
	 */
	@Transient
	private HashMap<String, Object> parameterMap;

	public DeviceTypeJpa() {
	}

	/**
	 * Copies id, name and every named parameter from any DeviceType, then serializes them through
	 * setParameterMap.
	 */
	public DeviceTypeJpa(DeviceType deviceType) {
		id = deviceType.getId();
		name = deviceType.getName();
		HashMap<String, Object> parameterMap = new HashMap<>();
		for (String s : deviceType.getParameterNames())
			parameterMap.put(s, deviceType.getParameter(s));
		setParameterMap(parameterMap);
	}

	public DeviceTypeJpa(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Object getParameter(String id) {
		Object value = null;
		if (this.parameterMap != null)
			value = this.parameterMap.get(id);
		else if (this.parameters != null) {
			// With no cached map but stored JSON, parses once and recurses; the second call finds
			// the map and reads from it. It returns null when both are null.
			this.parameterMap = ((HashMap) JsonUtil.convert(this.parameters, Map.class));
			value = getParameter(id);
		}
		return value;
	}

	public void setParameter(String id, Serializable value) {
		if (this.parameterMap == null) {
			this.parameterMap = new HashMap();
		}
		this.parameterMap.put(id, value);
		// The whole map is serialized again on each put, so the persisted column always holds
		// every parameter.
		this.parameters = JsonUtil.convert(this.parameterMap);
	}

	public void setParameterMap(Map<String, Object> parameterMap) {
		// A HashMap argument is kept by reference, so later changes the caller makes to it show up
		// in this map but not in the JSON until the next setter; any other Map is copied.
		if ((parameterMap instanceof HashMap)) {
			this.parameterMap = ((HashMap)parameterMap);
		} else {
			this.parameterMap = new HashMap();
			for (String s : parameterMap.keySet())
				this.parameterMap.put(s, parameterMap.get(s));
		}
		this.parameters = JsonUtil.convert(this.parameterMap);
	}

	public Set<String> getParameterNames() {
		Set set = null;
		if (this.parameters == null)
			set = Collections.emptySet();
		else if (this.parameters.length() <= 2)
			set = Collections.emptySet();
		else {
			// Replaces the cached map with a fresh parse and returns that map's live key set.
			this.parameterMap = ((HashMap) JsonUtil.convert(this.parameters, Map.class));
			set = this.parameterMap.keySet();
		}
		return set;
	}

	public String getParameters() {
		return this.parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
