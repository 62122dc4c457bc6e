/*
 * Maps a bookable service to cfm_services, with ids from the id_gen row "service" and a public id
 * derived from the generated id right after the insert. A new instance starts active and publicly
 * enabled, with no extra time per additional customer, and these defaults are stored unless a
 * setter changes them. Rows loaded from the database replace the defaults with their stored
 * values.
 */
package com.raltarel.qp.calendar.model;

import com.raltarel.qp.calendar.model.comparator.Nameable;
import com.raltarel.qp.calendar.util.PublicIdGenerator;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PostPersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 * A bookable service. Durations are in minutes; each customer after the first adds
 * additionalCustomerDuration.
 */
@Entity
@Table(name = "cfm_services")
@Cacheable
@XmlRootElement
public class Service implements Nameable, Serializable {

	private Long id;
	private Integer qpId;
	private String publicId;
	private String name;
	private Integer duration;
	/**
	 * Defaults to 0, so a service created without this value adds no time per extra customer
	 * instead of holding null.
	 */
	private Integer additionalCustomerDuration = 0;
	/**
	 * Both flags default to true, so a newly built service starts active and publicly enabled
	 * until a setter turns either one off.
	 */
	private Boolean active = true;
	private Boolean publicEnabled = true;
	private String custom;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "service", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "qp_id", nullable = true)
	public Integer getQpId() {
		return qpId;
	}

	public void setQpId(Integer qpId) {
		this.qpId = qpId;
	}

	/**
	 * Null until the post-persist callback fills it; 64 characters at most.
	 */
	@Column(nullable = true, length = 64)
	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Integer getAdditionalCustomerDuration() {
		return additionalCustomerDuration;
	}

	public void setAdditionalCustomerDuration(Integer additionalCustomerDuration) {
		this.additionalCustomerDuration = additionalCustomerDuration;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getPublicEnabled() {
		return publicEnabled;
	}

	public void setPublicEnabled(Boolean publicEnabled) {
		this.publicEnabled = publicEnabled;
	}

	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	@PostPersist
	void genPublicId() {
		// Needs the generated id, which exists only after the insert; the class name is passed so
		// that keys are derived from the entity type as well as the id.
		this.setPublicId(PublicIdGenerator.genKey(this.getId(), this.getClass().getName()));
	}
}
