/*
 * Declares data access for parameter definitions, adding to the generic Dao a lookup of
 * definitions whose override flag is true.
 */
package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SystemParameterDefinitionDao extends Dao<SystemParameterDefinitionJpa> {

	/**
	 * Get all definitions for which override = true.
	 */
	public List<SystemParameterDefinitionJpa> getOverridableDefinitions() throws QException;

}
