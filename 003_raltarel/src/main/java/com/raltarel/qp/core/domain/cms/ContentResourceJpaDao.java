/*
 * Reads, deletes and saves ContentResourceJpa rows through JPQL keyed on the entity's relative
 * file path. The container injects the entity manager through the setter into the field inherited
 * from JpaDao. Each query method turns a RuntimeException into a QException via QExceptionUtil,
 * while saveContentResource rethrows the original exception.
 */
package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.util.ListFilterUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class ContentResourceJpaDao extends JpaDao<ContentResourceJpa> implements ContentResourceDao {

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager em) {
		super.entityManager = em;
	}

	@Override
	public ContentResourceJpa getByFileName(String relativePathToFile) throws QException {
		try {
			Query query = entityManager.createQuery("SELECT cr FROM ContentResourceJpa cr WHERE cr.file = :relativePathToFile");
			query.setParameter("relativePathToFile", relativePathToFile);
			// getSingleResult throws NoResultException when no row matches, which becomes null
			// below; several matches raise another RuntimeException, which the second catch wraps.
			return (ContentResourceJpa) query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}
	
	@Override
	public List<ContentResourceJpa> getByFileNames(Set<String> filePaths) throws QException {
		// Null or empty input returns an empty list without querying, since the loop below would
		// otherwise leave the query ending in a bare WHERE.
		if (filePaths == null || filePaths.size() == 0)
			return new ArrayList<ContentResourceJpa>();
		try {
			String query = "SELECT cr FROM ContentResourceJpa cr WHERE";
			List<Entry<String, List<String>>> queryParamList = new ArrayList<Entry<String, List<String>>>();
			int n = 0;
			// Each partition becomes its own IN clause joined by OR, so three partitions give
			// "WHERE cr.file IN :filePaths1 OR cr.file IN :filePaths2 OR cr.file IN :filePaths3".
			List<List<String>> partition = ListFilterUtil.split(filePaths, 500);
			for (List<String> list : partition) {
				// OR is prepended only from the second partition on, and n is incremented before
				// use, so names start at filePaths1.
				if (n > 0)
					query += " OR";
				n++;
				query += " cr.file IN :filePaths" + n;
				Entry<String, List<String>> nameValue = new AbstractMap.SimpleEntry<String, List<String>>("filePaths" + n, list);
				queryParamList.add(nameValue);
			}
			Query q = entityManager.createQuery(query);
			for (Entry<String, List<String>> entry : queryParamList)
				q.setParameter(entry.getKey(), entry.getValue());
			return q.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}
	
	@Override
	public List<ContentResourceJpa> getByFileTypes(Set<String> fileTypes) throws QException {
		if (fileTypes == null || fileTypes.size() == 0)
			return new ArrayList<ContentResourceJpa>();
		try {
			// JPQL SUBSTRING is 1-based, so this takes the last four characters: for "fonts/a.ttf"
			// (length 11) it starts at 8 and yields ".ttf", the form a fileTypes entry needs in
			// order to match.
			return entityManager.createQuery("SELECT cr FROM ContentResourceJpa cr WHERE SUBSTRING(cr.file, LENGTH(cr.file) - 3, LENGTH(cr.file)) IN (:filePaths)")
					.setParameter("filePaths", fileTypes)
					.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}
	
    @Override
    public void deleteByDirectory(String relativePathToFiles) throws QException {
        try {
            String deleteStr = "DELETE FROM ContentResourceJpa cr WHERE cr.file LIKE :relativePathToFiles";
            Query query = entityManager.createQuery(deleteStr);
            // The trailing % makes LIKE match every path starting with the given string, e.g.
            // "fonts/" matches "fonts/a.ttf" and "fonts/sub/b.ttf"; a bulk JPQL delete does not
            // update entities already loaded in the persistence context.
            query.setParameter("relativePathToFiles", relativePathToFiles + "%");
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

	@Override
	public ContentResourceJpa saveContentResource(ContentResourceJpa contentResourceJpa) {
		try {
			// Merge failures are logged at debug level and rethrown. The instance merge produced
			// is returned.
			contentResourceJpa = entityManager.merge(contentResourceJpa);
		} catch (RuntimeException e) {
			if (log.isDebugEnabled()) {
				log.debug("Couldn't update ContentResourceJpa [{}] ", contentResourceJpa.getFile(), QException
						.getQPStackTrace(e));
			}
			throw e;
		}

		return contentResourceJpa;
	}
}
