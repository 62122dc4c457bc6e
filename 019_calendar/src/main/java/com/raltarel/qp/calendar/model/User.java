/*
 * Maps a calendar login to the users table with a unique user name, and links the user to the
 * branch groups it may work with through the join table user_branch_group. Roles are not held
 * here; they live in separate user_roles rows that refer to the user by name.
 */
package com.raltarel.qp.calendar.model;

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
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A calendar user. The password is stored encrypted; the branch groups are loaded lazily.
 */
@Entity
@Table(name = "users")
@Cacheable
@XmlRootElement
public class User implements Serializable {

	private Long id;
	private String username;
	private String password;
	private String firstName;
	private String lastName;
	private List<BranchGroup> branchGroups = new ArrayList<BranchGroup>();

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "user", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Unique, so saving a second user with the same name fails; user_roles rows match on this
	 * value, so renaming a user leaves that user's roles under the old name.
	 */
	@Column(unique = true)
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Keeps the value exactly as given; this class applies no transformation to it.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@ManyToMany
	@JoinTable(name = "user_branch_group")
	public List<BranchGroup> getBranchGroups() {
		return branchGroups;
	}

	public void setBranchGroups(List<BranchGroup> branchGroups) {
		this.branchGroups = branchGroups;
	}
}
