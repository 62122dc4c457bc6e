/*
 * Queries agent profiles in the qp_central persistence unit and turns runtime query failures into
 * QException. Both name lookups return null when nothing matches instead of throwing.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class QueueAgentProfileJpaDao extends JpaDao<QueueAgentProfileJpa> implements QueueAgentProfileDao {

	@Override
	public List<QueueAgentProfileJpa> getProfiles(boolean asc) throws QException {
		try {
			// Only the fixed words ASC or DESC are appended to the JPQL, so the sort direction
			// cannot carry any other text.
			String order = "ASC";
			if (!asc) {
				order = "DESC";
			}
			TypedQuery<QueueAgentProfileJpa> query = entityManager.createQuery("select ap from QueueAgentProfileJpa ap ORDER BY ap.name " + order, QueueAgentProfileJpa.class);
			return query.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public int getProfilesCount() throws QException {
		try {
			// The count is read as Number and narrowed to int.
			TypedQuery<Number> query = entityManager.createQuery("select count(ap.id) from QueueAgentProfileJpa ap", Number.class);
			Number result = query.getSingleResult();
			return result.intValue();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

    @Override
    public QueueAgentProfileJpa findByName(String name) throws QException {
        try {
            String jpql = "SELECT p FROM QueueAgentProfileJpa p WHERE p.name = :name";
            TypedQuery<QueueAgentProfileJpa> query = entityManager.createQuery(jpql, QueueAgentProfileJpa.class);
            query.setParameter("name", name);
            // An unknown name yields null through the NoResultException catch. Any other runtime
            // failure becomes a QException, and the unique name column keeps multiple matches from
            // arising.
            return query.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        }  catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public QueueAgentProfileJpa findByFolderName(String folderName) throws QException {
        try {
            String jpql = "SELECT p FROM QueueAgentProfileJpa p WHERE p.folderName = :folderName";
            TypedQuery<QueueAgentProfileJpa> query = entityManager.createQuery(jpql, QueueAgentProfileJpa.class);
            query.setParameter("folderName", folderName);
            // Follows the same pattern as findByName: no row gives null, and other failures are
            // wrapped in QException.
            return query.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

}
