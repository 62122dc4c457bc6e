package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class QAgentSystemParameterJpaDao extends JpaDao<QAgentSystemParameterJpa> implements QAgentSystemParameterDao {

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Finds all {@link QAgentSystemParameterJpa}s whose id starts with the given group.
     *
     * @param group id prefix, null is treated as empty
     * @return a list of matching {@link QAgentSystemParameterJpa}s
     * @throws QException if the query fails
     */
    @Override
    public List<QAgentSystemParameterJpa> findByGroup(String group) throws QException {

        // Null becomes empty, so the pattern is just "%" and every parameter matches.
        if (group == null) {
            group = "";
        }
        try {

            String queryStr = "select sp from QAgentSystemParameterJpa sp where sp.id LIKE :group";
            TypedQuery<QAgentSystemParameterJpa> query = entityManager.createQuery(queryStr, QAgentSystemParameterJpa.class);
            // The characters % and _ inside group keep their LIKE meaning, so group "a_" also
            // matches an id like "ab1".
            query.setParameter("group", group + '%');

            return query.getResultList();
        } catch (RuntimeException rte) {
            // Any runtime failure reaches callers as a QException.
            throw QExceptionUtil.createQException(rte);
        }
    }
}
