/*
 * JPA entity that maps the inherited handler definition to the cm_handlers table.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.jiql.core.domain.cmd.AbstractHandlerJpa;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDefinitionJpa;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDomain;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerType;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Holds the definition of a handler, stored in the cm_handlers table.
 */
@Entity
@Table(name="cm_handlers")
public class BaseHandlerJpa extends AbstractHandlerJpa {
	
	/**
	 * The no-argument constructor that JPA needs.
	 */
	protected BaseHandlerJpa() {
	}

	/**
	 * All fields are handed unchanged to AbstractHandlerJpa.
	 */
	public BaseHandlerJpa(String name, String templateName, HandlerType handlerType, 
			HandlerDomain handlerDomain, HandlerDefinitionJpa handlerDefinitionJpa,
			int index) {
		super(name, templateName, handlerType, handlerDomain, handlerDefinitionJpa, index);
	}

	
	
}
