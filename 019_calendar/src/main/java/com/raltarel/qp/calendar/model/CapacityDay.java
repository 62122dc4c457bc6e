/*
 * Persistent entry for one weekday of a Capacity, holding two flags and an owned list of
 * CapacityBlock rows. Whether the day can be booked is computed from the flags at runtime and
 * never stored. Two helpers set both flags together, so they cannot be left disagreeing by those
 * calls.
 */
package com.raltarel.qp.calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "capacity_day")
@Cacheable
@XmlRootElement
public class CapacityDay implements Serializable {

	private Long id;
	private Boolean available;
	/**
	 * Capacity sorts its days by this value.
	 */
	private Integer weekdayId;
	private Boolean workingDay;
	private List<CapacityBlock> capacityBlocks;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "c_day", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Transient field which is not persisted in DB as the availability of the
	 * entity is represented by available & workingDay fields.
	 */
	@Transient
	@JsonIgnore
	public Boolean isBookable() {
		// True only when both flags are true; both must be set, since the Boolean values are
		// unboxed for the and.
		return workingDay && available;
	}

	/**
	 * Setting both flags in one call keeps isBookable true without two separate setter calls.
	 */
	@Transient
	public void setAsAvailableWorkingDay() {
		available = true;
		workingDay = true;
	}

	@Transient
	public void setAsUnavailableAndAsNonWorkingDay() {
		available = false;
		workingDay = false;
	}

	public Integer getWeekdayId() {
		return weekdayId;
	}

	public void setWeekdayId(Integer weekdayId) {
		this.weekdayId = weekdayId;
	}

	/**
	 * Cascade ALL with orphanRemoval makes this day the owner of its blocks: dropping a block from
	 * the list deletes that row on flush.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "capacityday_id")
	public List<CapacityBlock> getCapacityBlocks() {
		return capacityBlocks;
	}

	public void setCapacityBlocks(List<CapacityBlock> capacityBlocks) {
		this.capacityBlocks = capacityBlocks;
	}

	public Boolean getAvailable() {
		return available;
	}

	public void setAvailable(Boolean available) {
		this.available = available;
	}

	public Boolean getWorkingDay() {
		return workingDay;
	}

	public void setWorkingDay(Boolean workingDay) {
		this.workingDay = workingDay;
	}

}
