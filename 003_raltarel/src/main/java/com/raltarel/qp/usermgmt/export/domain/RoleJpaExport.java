/*
 * Turns a role into an export copy that carries its name and description plus two lists of ids:
 * the ids of its assigned modules and the ids of its assigned permissions. The constructor builds
 * both lists from the source role. The overrides then hide the numeric id, the module and
 * permission objects and the user set. The JSON therefore refers to modules and permissions only
 * by id and carries no users.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.Permission;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("serial")
public class RoleJpaExport extends RoleJpa {

	private List<String> assignedModuleIdList;

	private List<String> assignedPermissionIdList;

	public RoleJpaExport() {
	}

	public RoleJpaExport(RoleJpa role) {
		super.setDescription(role.getDescription());
		super.setName(role.getName());
		createAssignedModuleIdList(role.getAssignedModules());
		createAssignedPermissionIdList(role.getAssignedPermissions());

	}

	/**
	 * Always leaves a list in place: a null source gives an empty list, and ids keep the source
	 * order, so modules with ids "A" and "B" yield ["A", "B"].
	 */
	private void createAssignedModuleIdList(List<ApplicationModule> assignedModules) {
		assignedModuleIdList = new ArrayList<>();
		if (assignedModules != null) {
			for (ApplicationModule applicationModule : assignedModules) {
				assignedModuleIdList.add(applicationModule.getId());
			}
		}
	}

	/**
	 * As with modules, a null source gives an empty list, so this field is never null after
	 * construction.
	 */
	private void createAssignedPermissionIdList(List<Permission> assignedPermissions) {
		assignedPermissionIdList = new ArrayList<>();
		if (assignedPermissions != null) {
			for (Permission permission : assignedPermissions) {
				assignedPermissionIdList.add(permission.getId());
			}
		}
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
	}

	@JsonIgnore
	@Override
	public List<ApplicationModule> getAssignedModules() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setAssignedModules(List<ApplicationModule> assignedModules) {
	}

	@JsonIgnore
	@Override
	public List<Permission> getAssignedPermissions() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setAssignedPermissions(List<Permission> assignedPermissions) {
	}

	@JsonIgnore
	@Override
	public Set<SystemUserJpa> getUsers() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setUsers(Set<SystemUserJpa> users) {
	}

	/**
	 * Jackson derives the JSON property name from this getter, so the list is written as
	 * assignedModileIdList.
	 */
	public List<String> getAssignedModileIdList() {
		return assignedModuleIdList;
	}

	public void setAssignedModileIdList(List<String> assignedModileIdList) {
		assignedModuleIdList = assignedModileIdList;
	}

	public List<String> getAssignedPermissionIdList() {
		return assignedPermissionIdList;
	}

	public void setAssignedPermissionIdList(List<String> assignedPermissionIdList) {
		this.assignedPermissionIdList = assignedPermissionIdList;
	}
}
