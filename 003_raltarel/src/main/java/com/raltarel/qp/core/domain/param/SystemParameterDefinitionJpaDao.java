/*
 * Implements the lookup of overridable definitions with a JPQL query against the qp_central
 * persistence unit, with the override parameter bound to true.
 */
package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class SystemParameterDefinitionJpaDao extends JpaDao<SystemParameterDefinitionJpa> implements
		SystemParameterDefinitionDao {

	@Override
	public List<SystemParameterDefinitionJpa> getOverridableDefinitions() throws QException {
		try {
			TypedQuery<SystemParameterDefinitionJpa> query = entityManager.createQuery(
					"select p from SystemParameterDefinitionJpa p where p.override = :override",
					SystemParameterDefinitionJpa.class);
			query.setParameter("override", true);
			List<SystemParameterDefinitionJpa> result = query.getResultList();

			return result;
		} catch (RuntimeException rte) {
			// Any runtime persistence failure is rethrown as the checked QException that the
			// interface declares.
			throw QExceptionUtil.createQException(rte);
		}
	}
	
	/**
	 * The container calls this setter to inject the qp_central entity manager into the field
	 * inherited from JpaDao, and the query above depends on that field.
	 */
	@PersistenceContext(unitName="qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager =  entityManager;
	}	
}
