/*
 * Carries an appointment to and from REST clients. The copying constructor takes an Appointment
 * field by field and wraps its resource in a ResourceDTO; callers then add the resolved customers.
 * The no-argument constructor and setters let JSON sent by clients be bound into it.
 */
package com.raltarel.qp.calendar.rest.dto;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Service;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An appointment as exchanged with clients, with full Customer objects instead of customer ids.
 */
public class AppointmentDTO implements Serializable {

	private Long id;
	/**
	 * qpId is an Integer while id is a Long; both are taken over as they are.
	 */
	private Integer qpId;
	private String publicId;
	private String title;
	/**
	 * Start and end stay the strings the appointment holds; nothing here parses or checks them.
	 */
	private String start;
	private String end;
	private Boolean allDay;
	private Date created;
	private Date updated;
	/**
	 * Status stays the Integer code the appointment holds.
	 */
	private Integer status;
	private String custom;
	private String notes;
	/**
	 * Initialised so callers can add to it directly after either constructor.
	 */
	private List<Customer> customers = new ArrayList<Customer>();
	private Branch branch;
	private List<Service> services = new ArrayList<Service>();
	private ResourceDTO resource;
	/**
	 * Defaults to false for DTOs bound from JSON without this field; the copying constructor
	 * replaces it with the appointment's value, even when that value is null.
	 */
	private Boolean blocking = false;

	public AppointmentDTO() {
	}

	/**
	 * Copies the appointment. customers starts empty: the appointment holds only customer ids, so
	 * callers add the Customer objects they resolved.
	 */
	public AppointmentDTO(Appointment appointment) {
		this.id = appointment.getId();
		this.qpId = appointment.getQpId();
		this.publicId = appointment.getPublicId();
		this.title = appointment.getTitle();
		this.start = appointment.getStart();
		this.end = appointment.getEnd();
		this.allDay = appointment.getAllDay();
		this.created = appointment.getCreated();
		this.updated = appointment.getUpdated();
		this.status = appointment.getStatus();
		this.custom = appointment.getCustom();
		this.notes = appointment.getNotes();
		// Branch and services are the objects the appointment returns, not copied here, so changes
		// made through this DTO reach the objects the appointment handed out.
		this.branch = appointment.getBranch();
		this.services = appointment.getServices();
		// A missing resource leaves resource null; ResourceDTO's constructor reads from its
		// argument and would fail on null.
		if (appointment.getResource() != null) {
			this.resource = new ResourceDTO(appointment.getResource());
		}
		this.blocking = appointment.getBlocking();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getQpId() {
		return qpId;
	}

	public void setQpId(Integer qpId) {
		this.qpId = qpId;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public Boolean getAllDay() {
		return allDay;
	}

	public void setAllDay(Boolean allDay) {
		this.allDay = allDay;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<Customer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public List<Service> getServices() {
		return services;
	}

	public void setServices(List<Service> services) {
		this.services = services;
	}

	public ResourceDTO getResource() {
		return resource;
	}

	public void setResource(ResourceDTO resource) {
		this.resource = resource;
	}

	public Boolean getBlocking() {
		return blocking;
	}

	public void setBlocking(Boolean blocking) {
		this.blocking = blocking;
	}
}
