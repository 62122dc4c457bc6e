/*
 * Maps a bookable resource to the resources table and also serves as a transient carrier for the
 * day's appointments that slot calculation attaches to it. Equality, hashing and natural order all
 * rest on the id, so sorted sets, maps and equality checks agree once ids are assigned.
 */
package com.raltarel.qp.calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.calendar.model.comparator.Nameable;
import com.raltarel.qp.calendar.rest.dto.ResourceDTO;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 * A bookable resource, e.g. a counter or a person. Resources are equal, and ordered, by id.
 */
@Entity
@Table(name = "resources")
@Cacheable
@XmlRootElement
public class Resource implements Nameable, Comparable<Resource>, Serializable {

	private Long id;
	private Integer qpId;
	private String name;
	private String custom;
	private List<Appointment> appointments;

	public Resource() {
	}

	/**
	 * Copies only the id and name from the DTO; qpId, custom and appointments stay null.
	 */
	public Resource(ResourceDTO dto) {
		setId(dto.getId());
		setName(dto.getName());
	}

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "resource", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(nullable = true)
	public Integer getQpId() {
		return qpId;
	}

	public void setQpId(Integer qpId) {
		this.qpId = qpId;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	/**
	 * Appointments pre-fetched for one day by the resource resolver; never persisted, null until set.
	 */
	@Transient
	@JsonIgnore
	public List<Appointment> getAppointments() {
		return appointments;
	}

	@Transient
	@JsonIgnore
	public void setAppointments(List<Appointment> appointments) {
		this.appointments = appointments;
	}

	@Override
	public int compareTo(Resource o) {
		// Expects both resources to have ids, since getId() is compared directly; the order is
		// ascending by id, so id 3 comes before id 12.
		return getId().compareTo(o.getId());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A resource without an id equals only itself, which matches the identity-hash fallback
		// below.
		if (!(o instanceof Resource) || id == null) {
			return false;
		}
		return id.equals(((Resource) o).getId());
	}

	@Override
	public int hashCode() {
		// Uses the id's hash once an id exists; assign ids before putting resources into
		// hash-based collections, because the hash changes when the id is set.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
