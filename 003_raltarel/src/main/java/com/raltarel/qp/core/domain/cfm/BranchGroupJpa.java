/*
 * Maps a row of branch_group as a node in a tree of branch groups. Each group links to a parent,
 * to the top-level grouping unit through top_id, and to its sub-groups. Through join tables it
 * also links to branches and to users. setParent keeps the grouping unit in line with the parent,
 * and the PreRemove hook drops the references to parent, grouping unit, branches and users just
 * before the entity manager deletes the row.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "branch_group")
public class BranchGroupJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String description;
	/**
	 * parent and groupingUnit both point at rows of this same table; a group with no parent is
	 * what the DAO queries treat as a grouping unit.
	 */
	private BranchGroupJpa parent;
	private BranchGroupJpa groupingUnit;
	private List<SystemUserJpa> users;
	private List<BranchGroupJpa> subGroups;
	private List<Branch> branches;

	public BranchGroupJpa() {
	}

	@PreRemove
	public void preRemove() {
		setGroupingUnit(null);
		setBranches(null);
		setParent(null);
		setUsers(null);
	}

	/**
	 * Ids come from the branch_groups row of the shared id_gen table and are reserved 50 at a
	 * time, so stored ids can skip values.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
	@TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch_groups", allocationSize = 50)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@ManyToOne
	@JoinColumn(name = "top_id", referencedColumnName = "id")
	public BranchGroupJpa getGroupingUnit() {
		return groupingUnit;
	}

	public void setGroupingUnit(BranchGroupJpa groupingUnit) {
		this.groupingUnit = groupingUnit;
	}

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "parent_id", referencedColumnName = "id")
	public BranchGroupJpa getParent() {
		return parent;
	}

	/**
	 * Only a non-null parent copies its grouping unit here; setParent(null) leaves groupingUnit as
	 * it was, which is why deleteBranchGroup clears both.
	 */
	public void setParent(BranchGroupJpa parent) {
		this.parent = parent;
		if (parent != null) {
			this.groupingUnit = parent.getGroupingUnit();
		}
	}

	@OneToMany(cascade = CascadeType.ALL, mappedBy = "parent", orphanRemoval = true)
	public List<BranchGroupJpa> getSubGroups() {
		return subGroups;
	}

	public void setSubGroups(List<BranchGroupJpa> subGroups) {
		this.subGroups = subGroups;
	}

	/**
	 * Users are fetched eagerly with every group, while branches below use the default lazy
	 * loading of a many-to-many association.
	 */
	@ManyToMany(fetch = FetchType.EAGER, targetEntity = SystemUserJpa.class, cascade = { CascadeType.MERGE,
			CascadeType.PERSIST })
	@JoinTable(name = "user_selected_branchgroup", joinColumns = { @JoinColumn(name = "branch_group_id") }, inverseJoinColumns = { @JoinColumn(name = "user_id") })
	public List<SystemUserJpa> getUsers() {
		return users;
	}

	@ManyToMany(targetEntity = BranchJpa.class, cascade = { CascadeType.MERGE, CascadeType.PERSIST })
	@JoinTable(name = "branch_group_branch", joinColumns = { @JoinColumn(name = "branch_group_id") }, inverseJoinColumns = { @JoinColumn(name = "branch_id") })
	public List<Branch> getBranches() {
		return branches;
	}

	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}

	public void setUsers(List<SystemUserJpa> users) {
		this.users = users;
	}

}
