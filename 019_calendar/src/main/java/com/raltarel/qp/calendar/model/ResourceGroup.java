/*
 * Maps a named set of resources to resource_groups, optionally tied to one branch, with membership
 * stored in the join table resource_group_resource and ids taken from the id_gen row
 * "resource_group".
 */
package com.raltarel.qp.calendar.model;

import com.raltarel.qp.calendar.model.comparator.Nameable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named group of resources of one branch.
 */
@Entity
@Table(name = "resource_groups")
@Cacheable
@XmlRootElement
public class ResourceGroup implements Nameable, Serializable {

	private Long id;
	private String name;
	private Branch branch;
	/**
	 * Starts empty so resources can be added to a new group without calling the setter.
	 */
	private List<Resource> resources = new ArrayList<Resource>();

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "resource_group", allocationSize = 1)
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

	/**
	 * optional = true allows a group with no branch, so callers must handle a null branch.
	 */
	@ManyToOne(optional = true)
	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	/**
	 * A resource may belong to several groups, and nothing here checks that it belongs to the
	 * group's branch.
	 */
	@ManyToMany
	@JoinTable(name = "resource_group_resource")
	public List<Resource> getResources() {
		return resources;
	}

	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}
}
