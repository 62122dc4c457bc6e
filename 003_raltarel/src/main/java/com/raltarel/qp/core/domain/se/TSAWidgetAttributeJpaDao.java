/*
 * Reports whether any stored widget attribute value contains a given image path as a substring,
 * using one JPQL LIKE query on the qp_central unit. The path is escaped first so that wildcard
 * characters in it match literally. Any failure is reported as QException E7007 with the path.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * JPA implementation of TSAWidgetAttributeDao.
 */
@Stateless
public class TSAWidgetAttributeJpaDao extends JpaDao<TSAWidgetAttribute> implements TSAWidgetAttributeDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

    @Override
    public boolean isImageUsedByWidget(String path) throws QException {
        try {

            // escape LIKE wildcards so the path is matched literally
            path = path.replace("!", "!!");
            // '!' is doubled before '%' and '_' are prefixed; in the other order the added escape
            // characters would be doubled too. For example, "a_b!c" becomes "a!_b!!c".
            path = path.replace("%", "!%");
            path = path.replace("_", "!_");

            Query q = entityManager.createQuery("SELECT twa FROM TSAWidgetAttribute twa WHERE twa.value LIKE :path ESCAPE '!'");
            // Wrapping in '%' turns the match into a contains test anywhere in the value.
            q.setParameter("path", "%" + path + "%");

            List<TSAWidgetAttribute> l = q.getResultList();

            return l != null && l.size() > 0;

        } catch (Exception e) {
            // The message parameter is the path after escaping, not the caller's original string.
            throw new QException(QExceptionCode.E7007, new String[]{path});
        }
    }

}
