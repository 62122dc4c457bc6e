/*
 * Maps a branch to the branches table and fills its bookkeeping fields through JPA callbacks:
 * created before the insert, updated before each update, and the public id after the insert, once
 * the generated id exists. Because @Id sits on a getter, JPA uses property access and treats every
 * getter and setter pair as a column, which is why the derived time zone getter is marked
 * transient. The stored time zone id is turned into a java.util.TimeZone on demand rather than
 * kept as one.
 */
package com.raltarel.qp.calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.calendar.model.comparator.Nameable;
import com.raltarel.qp.calendar.util.PublicIdGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostPersist;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A branch office in which appointments are booked. Times of its appointments are read in its time
 * zone.
 */
@Entity
@Table(name = "branches")
@Cacheable
@XmlRootElement
public class Branch implements Nameable, Serializable {

	private Long id;
	private Integer qpId;
	private String publicId;
	private String name;
	private String timeZone;
	private String addressLine1;
	private String addressLine2;
	private String addressCity;
	private String addressState;
	private String addressZip;
	private String addressCountry;
	private Double latitude;
	private Double longitude;
	private Date created;
	private Date updated;

	/**
	 * Ids come from the id_gen row keyed "branch"; an allocation size of one means each insert
	 * takes the next value from that row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch", allocationSize = 1)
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

	/**
	 * Null until the first insert completes, since genPublicId runs only after persist; limited to
	 * 64 characters.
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

	/**
	 * The time zone id, e.g. "Europe/Stockholm".
	 */
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * The TimeZone of the stored id, or null when the branch has none.
	 */
	@Transient
	@JsonIgnore
	public TimeZone getFullTimeZone() {
		// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an unknown id
		// yields GMT rather than null or an error.
		return timeZone == null ? null : TimeZone.getTimeZone(timeZone);
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getAddressCity() {
		return addressCity;
	}

	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}

	public String getAddressState() {
		return addressState;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public String getAddressZip() {
		return addressZip;
	}

	public void setAddressZip(String addressZip) {
		this.addressZip = addressZip;
	}

	public String getAddressCountry() {
		return addressCountry;
	}

	public void setAddressCountry(String addressCountry) {
		this.addressCountry = addressCountry;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	@PrePersist
	void onCreate() {
		// Runs once before the insert; created is not touched again on later updates.
		this.setCreated(new Date());
	}

	@PreUpdate
	void onUpdate() {
		// Runs before each update, so updated stays null for a branch that was saved once and
		// never changed.
		this.setUpdated(new Date());
	}

	/**
	 * The public id is derived from the generated id, so it is set after the insert.
	 */
	@PostPersist
	void genPublicId() {
		// The key is derived from both the id and the class name, so a Branch and a Service with
		// the same numeric id still get their keys from different inputs.
		this.setPublicId(PublicIdGenerator.genKey(this.getId(), this.getClass().getName()));
	}
}
