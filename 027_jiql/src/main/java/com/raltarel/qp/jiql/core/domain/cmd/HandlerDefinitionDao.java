/*
 * Declares lookup of a handler definition by its implementation hash and removal of definitions no
 * handler refers to.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

/**
 * DAO for JQL handler definitions.
 */
public interface HandlerDefinitionDao extends Dao<HandlerDefinitionJpa> {


	HandlerDefinitionJpa getHandlerDefinitionFromImplementationHashCode(Integer hashCode)
			throws QException;
	
	void cleanUpHandlerDefinitions();
}
