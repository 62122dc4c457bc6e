/*
 * Maps one role grant to user_roles as a plain pair of user name and role name, with ids taken
 * from the id_gen row "user_role".
 */
package com.raltarel.qp.calendar.model;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One role of one user, kept by user name.
 */
@Entity
@Table(name = "user_roles")
@Cacheable
@XmlRootElement
public class UserRole implements Serializable {

	private Long id;
	private String username;
	private String roleName;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "user_role", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * A plain string, not a foreign key to users, so a role row can exist without a matching user,
	 * and a user with three roles has three rows.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Column(name = "role_name")
	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
