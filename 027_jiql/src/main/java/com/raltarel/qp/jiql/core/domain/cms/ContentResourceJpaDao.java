/*
 * Implements the file-path lookup as a JPQL query on the entity's file field, with the path bound
 * as a parameter. The entity manager is injected from the qp_agent persistence unit.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

public class ContentResourceJpaDao extends JpaDao<ContentResourceJpa> implements ContentResourceDao{

	@Override
	public ContentResourceJpa getByFileName(String relativePathToFile) {
		try {
			return (ContentResourceJpa)entityManager.createQuery("SELECT cr FROM ContentResourceJpa cr WHERE cr.file = :relativePathToFile")
				.setParameter("relativePathToFile", relativePathToFile)
				.getSingleResult();
		} catch (NoResultException e) {
			// No match gives null instead of an exception; more than one match still throws from
			// getSingleResult.
			return null;
		}
	}
	
    @PersistenceContext(unitName="qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
