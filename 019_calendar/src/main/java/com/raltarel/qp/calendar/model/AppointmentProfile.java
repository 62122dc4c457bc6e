/*
 * JPA entity for the appointment_profiles table, also mapped for JAXB. It links one optional
 * ResourceGroup and one optional Capacity, and holds a many-to-many list of Services through the
 * appointment_profile_service join table. The annotations sit on the getters, so JPA uses property
 * access and reads state through these accessors. Ids come one at a time from the
 * appointment_profile row of the shared id_gen table.
 */
package com.raltarel.qp.calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.calendar.model.comparator.Nameable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ties a resource group to the services it offers and the week schedule (capacity) it works by.
 * interval is the slot length in minutes; bookings open bookingOffsetDays plus
 * bookingOffsetMinutes from now and stay open for bookingPeriodDays. Profiles are ordered by id.
 */
@Entity
@Table(name = "appointment_profiles")
@Cacheable
@XmlRootElement
public class AppointmentProfile implements Nameable, Comparable<AppointmentProfile>, Serializable {

	private Long id;
	private String name;
	private ResourceGroup resourceGroup;
	private Capacity capacity;
	private List<Service> services = new ArrayList<Service>();
	private Integer interval;
	/**
	 * The two offsets and the threshold default to 0 on a new object, while interval and
	 * bookingPeriodDays start null.
	 */
	private Integer bookingOffsetDays = 0;
	private Integer bookingOffsetMinutes = 0;
	private Integer bookingPeriodDays;
	private Integer bookingThresholdPercentage = 0;

	/**
	 * allocationSize = 1 makes each insert read and bump the id_gen row instead of reserving a
	 * block of ids ahead, which costs one generator update per insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "appointment_profile", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne(optional = true)
	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	public void setResourceGroup(ResourceGroup resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	/**
	 * The branch of the resource group.
	 */
	@Transient
	@JsonIgnore
	public Branch getBranch() {
		// @Transient keeps this out of the table and @JsonIgnore keeps it out of JSON, since it
		// only reads through resourceGroup; with no resource group it returns null.
		return resourceGroup == null ? null : resourceGroup.getBranch();
	}

	@ManyToOne(optional = true)
	public Capacity getCapacity() {
		return capacity;
	}

	public void setCapacity(Capacity capacity) {
		this.capacity = capacity;
	}

	/**
	 * This is the owning side, as no mappedBy is given, so the join table rows follow whatever
	 * this list holds when the entity is flushed.
	 */
	@ManyToMany
	@JoinTable(name = "appointment_profile_service")
	public List<Service> getServices() {
		return services;
	}

	public void setServices(List<Service> services) {
		this.services = services;
	}

	/**
	 * The column is slot_interval rather than interval; INTERVAL is an SQL keyword in many
	 * databases.
	 */
	@Column(name = "slot_interval")
	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public Integer getBookingOffsetDays() {
		return bookingOffsetDays;
	}

	public void setBookingOffsetDays(Integer bookingOffsetDays) {
		this.bookingOffsetDays = bookingOffsetDays;
	}

	public Integer getBookingOffsetMinutes() {
		return bookingOffsetMinutes;
	}

	public void setBookingOffsetMinutes(Integer bookingOffsetMinutes) {
		this.bookingOffsetMinutes = bookingOffsetMinutes;
	}

	public Integer getBookingPeriodDays() {
		return bookingPeriodDays;
	}

	public void setBookingPeriodDays(Integer bookingPeriodDays) {
		this.bookingPeriodDays = bookingPeriodDays;
	}

	public Integer getBookingThresholdPercentage() {
		return bookingThresholdPercentage;
	}

	public void setBookingThresholdPercentage(Integer bookingThresholdPercentage) {
		this.bookingThresholdPercentage = bookingThresholdPercentage;
	}

	@Override
	public int compareTo(AppointmentProfile o) {
		// Both profiles need an id; one not yet persisted has a null id and makes this throw
		// NullPointerException. Equal ids compare as 0, for example ids 5 and 5.
		return getId().compareTo(o.getId());
	}
}
