/*
 * Exports a permission by its id and level. The application module object is replaced with that
 * module's id string, so the JSON holds a reference to the module rather than a nested module.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.PermissionJpa;

@SuppressWarnings("serial")
public class PermissionJpaExport extends PermissionJpa {

	private String applicationModuleId;

	public PermissionJpaExport() {
	}

	public PermissionJpaExport(PermissionJpa permission) {
		super.setId(permission.getId());
		super.setPermissionLevel(permission.getPermissionLevel());
		// The source permission must have a module; a null module throws NullPointerException
		// here.
		this.applicationModuleId = permission.getModule().getId();
	}

	@JsonIgnore
	@Override
	public ApplicationModule getModule() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setModule(ApplicationModule module) {
	}

	public String getApplicationModuleId() {
		return applicationModuleId;
	}

	public void setApplicationModuleId(String applicationModuleId) {
		this.applicationModuleId = applicationModuleId;
	}
}
