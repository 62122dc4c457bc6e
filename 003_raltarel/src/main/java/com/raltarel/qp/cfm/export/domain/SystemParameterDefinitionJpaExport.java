/*
 * Wraps a system parameter definition entity as an export copy. The copy constructor takes the
 * definition's properties from a loaded entity. The no-argument constructor leaves them unset.
 */
package com.raltarel.qp.cfm.export.domain;

import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;

public class SystemParameterDefinitionJpaExport extends SystemParameterDefinitionJpa {

	public SystemParameterDefinitionJpaExport() {
		super();
	}

	/**
	 * Carries over exactly the nine properties set below, read through the source's getters. The
	 * source object itself is not kept, so later changes to it do not reach this copy.
	 */
	public SystemParameterDefinitionJpaExport(SystemParameterDefinitionJpa parameterDefintition) {
		this.setId(parameterDefintition.getId());
		this.setOverride(parameterDefintition.isOverride());
		this.setVisible(parameterDefintition.isVisible());
		this.setCentral(parameterDefintition.isCentral());
		this.setType(parameterDefintition.getType());
		this.setViewIndex(parameterDefintition.getViewIndex());
		this.setDefaultValue(parameterDefintition.getDefaultValue());
		this.setValidation(parameterDefintition.getValidation());
		this.setExtra(parameterDefintition.getExtra());

	}
}
