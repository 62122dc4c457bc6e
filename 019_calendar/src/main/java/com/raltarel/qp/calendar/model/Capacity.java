/*
 * Persistent, named schedule that owns a list of CapacityDay rows and carries start and end times
 * as text. Before insert or update it left-pads four-character times with a zero, so stored values
 * share one width.
 */
package com.raltarel.qp.calendar.model;

import com.raltarel.qp.calendar.model.comparator.Nameable;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "capacities")
@Cacheable
@XmlRootElement
public class Capacity implements Nameable, Serializable {

	private Long id;
	private String name;
	private String start;
	private String end;
	/**
	 * Days are loaded ordered by weekdayId ascending; cascade ALL with orphanRemoval means
	 * removing a day from this list deletes its row, and with it that day's blocks.
	 */
	private List<CapacityDay> capacityDays;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "capacity", allocationSize = 1)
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

	@Column(name = "capacity_start")
	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	@Column(name = "capacity_end")
	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "capacity_id")
	@OrderBy(value ="weekdayId ASC")
	public List<CapacityDay> getCapacityDays() {
		return capacityDays;
	}

	public void setCapacityDays(List<CapacityDay> capacityDays) {
		this.capacityDays = capacityDays;
	}

	/**
	 * "9:30" becomes "09:30"; values of any other length, such as "10:15" or "930", are left
	 * unchanged, and null is skipped.
	 */
	@PrePersist
	public void formatTimesBeforePersist() {
		if (start != null && start.length() == 4) {
			start = "0" + start;
		}
		if (end != null && end.length() == 4) {
			end = "0" + end;
		}
	}

	/**
	 * Repeats the padding on update, so times edited after the first save are padded too.
	 */
	@PreUpdate
	public void formatTimesBeforeUpdate() {
		if (start != null && start.length() == 4) {
			start = "0" + start;
		}
		if (end != null && end.length() == 4) {
			end = "0" + end;
		}
	}
}
