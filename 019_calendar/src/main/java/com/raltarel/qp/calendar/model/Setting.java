/*
 * Maps one settings group to the settings table. The group name is unique, so each group has
 * exactly one row, and the group's whole content sits in a single JSON text column that callers
 * parse themselves.
 */
package com.raltarel.qp.calendar.model;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 * A group of settings whose data is a JSON object of named setting groups, e.g. the "calendar"
 * group holds {"orchestraServer": {"url": ...}, ...}.
 */
@Entity
@Table(name = "settings")
@Cacheable
@XmlRootElement
public class Setting implements Serializable {

	private Long id;
	private String group;
	private String label;
	private String data;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "setting", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Stored as setting_group because GROUP is an SQL keyword; the unique constraint makes an
	 * insert of a second row for the same group fail.
	 */
	@Column(name = "setting_group", unique = true)
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A CLOB holding the JSON text as a plain string; this class neither parses nor validates it.
	 */
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
