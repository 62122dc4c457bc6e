/*
 * Holds an appointment's ids, branch and resource details, service and customer lists, update
 * time, status and a free-form property map, as a base for concrete appointment types. The lists
 * and map start empty, so getters return non-null values unless a setter was given null.
 * getProperty is hidden from JSON mapping, while the whole map is exposed through getProperties.
 */
package com.raltarel.qp.calendar.rest.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseQPAppointment {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String externalId;
	private Integer branchId;
	private Integer resourceId;
	private String resourceName;
	private Integer resourceGroupId;
	private String resourceGroupName;
	/**
	 * Setters replace the list reference and getters return the live list, so callers that change
	 * a returned list change this appointment.
	 */
	private List<QPAppointmentService> services = new ArrayList<QPAppointmentService>();
	private List<QPGenericCustomer> customers = new ArrayList<QPGenericCustomer>();
	private Calendar updateTime;
	private QPAppointmentStatus status;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalId() {
		return this.externalId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setResourceId(Integer resourceId) {
		this.resourceId = resourceId;
	}

	public Integer getResourceId() {
		return resourceId;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return this.resourceName;
	}

	public Integer getResourceGroupId() {
		return resourceGroupId;
	}

	public void setResourceGroupId(Integer id) {
		this.resourceGroupId = id;
	}

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public void setServices(List<QPAppointmentService> services) {
		this.services = services;
	}

	public List<QPAppointmentService> getServices() {
		return services;
	}

	public void setCustomers(List<QPGenericCustomer> customers) {
		this.customers = customers;
	}

	public List<QPGenericCustomer> getCustomers() {
		return this.customers;
	}

	public void setUpdateTime(Calendar t) {
		this.updateTime = t;
	}

	public Calendar getUpdateTime() {
		return updateTime;
	}

	public void setStatus(QPAppointmentStatus s) {
		status = s;
	}

	public QPAppointmentStatus getStatus() {
		return status;
	}

	/**
	 * Overwrites any value already stored under the same name; the map is a HashMap, so null names
	 * and values are accepted.
	 */
	public void setProperty(final String propertyName, final Object value) throws Exception {
		this.properties.put(propertyName, value);
	}

	/**
	 * Returns the backing map itself, not a copy.
	 */
	public Map<String, Object> getProperties() {  
		return this.properties;
	}

	@JsonIgnore
	public Object getProperty(final String propertyName) {
		return properties.get(propertyName);
	}

	/**
	 * Returns true only when the argument is a QP53Appointment whose id equals this one's. A
	 * failed cast, a null argument or a null id on the argument is caught and gives false.
	 */
	@JsonIgnore
	@Override
	public boolean  equals(Object object) { 
		try { 
			if ( ! ((QP53Appointment) object).getId().equals(getId())) {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}
}
