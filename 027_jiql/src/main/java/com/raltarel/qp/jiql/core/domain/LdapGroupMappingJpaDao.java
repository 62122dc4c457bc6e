/*
 * Supplies the generic DAO for LDAP group mappings, adding only injection of the qp_agent
 * persistence context.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class LdapGroupMappingJpaDao extends JpaDao<LdapGroupMappingJpa> implements LdapGroupMappingDao {

	  @PersistenceContext(unitName = "qp_agent")
	  public void setEntityManager(EntityManager entityManager) {
		  this.entityManager = entityManager;
	  }
}
