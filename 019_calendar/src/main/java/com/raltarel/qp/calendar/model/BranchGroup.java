/*
 * Maps a named set of branches to branch_groups, with membership held in the join table
 * branch_group_branch and ids taken from the id_gen row "branch_group".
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
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named group of branches, given to users.
 */
@Entity
@Table(name = "branch_groups")
@Cacheable
@XmlRootElement
public class BranchGroup implements Nameable, Serializable {

	private Long id;
	private String name;
	/**
	 * Starts empty so branches can be added to a new group directly; nothing in this class stops
	 * the same branch from being added twice.
	 */
	private List<Branch> branches = new ArrayList<Branch>();

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch_group", allocationSize = 1)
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
	 * Many-to-many, so one branch may sit in several groups, and deleting a group removes only its
	 * join rows, not the branches.
	 */
	@ManyToMany
	@JoinTable(name = "branch_group_branch")
	public List<Branch> getBranches() {
		return branches;
	}

	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}
}
