/*
 * Maps user names to Integer ids stored as UserIdMapJpa rows in the qp_agent unit.
 * getUserIdForUserName first looks up an existing mapping; when none exists it calls
 * createNewIdForUser. That method allocates the next id above 1000000, persists the mapping and
 * retries on failure. Other failures become QExceptions.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class UserIdMapJpaDao extends JpaDao<UserIdMapJpa> implements UserIdMapDao {

    static final String JPQL_GET_ID = "SELECT u.id FROM UserIdMapJpa u WHERE u.userName = ?1";
    /**
     * Finds the largest allocated id above 1000000 and adds one. For example, a max of 1000041
     * yields 1000042, and no such rows yields null.
     */
    static final String JPQL_GET_NEW_ID = "SELECT MAX(u.id)+1 FROM UserIdMapJpa u WHERE u.id > 1000000";

    @Override
    public Integer getUserIdForUserName(final String userName) throws QException {
        Integer id;
        try {
            final Query q = getEntityManager().createQuery(JPQL_GET_ID);
            q.setParameter(1, userName);
            // The JPQL parameter is positional (?1), not named.
            id = (Integer) q.getSingleResult();
        } catch (final NoResultException rne) {
            // new id!
            id = createNewIdForUser(userName);
        } catch (final RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
        return id;
    }

    protected synchronized Integer createNewIdForUser(final String userName) throws QException {
        Integer newId = null;
        int retries = 0;
        // Post-increment allows attempts while retries is 0 through 4, so five tries at most.
        while (newId == null && retries++ < 5) {
            try {
                newId = (Integer) getEntityManager().createQuery(JPQL_GET_NEW_ID).getSingleResult();
                if (newId == null) {
                    // The first allocated id is 1000001 when no id above 1000000 exists yet.
                    newId = 1000001;
                }
                UserIdMapJpa newMapping = new UserIdMapJpa();
                newMapping.setId(newId);
                newMapping.setUserName(userName);
                // If persisting fails, for example because another writer took the same id, the
                // catch resets newId and the loop queries MAX again.
                newMapping = super.create(newMapping);
                return newMapping.getId();
            } catch (final Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not retrieve new userId for user {} : {}", userName, e.getMessage());
                }
                newId = null;
            }
        }
        // Reached only after five failed attempts; the message arguments are the id query and the
        // unit name.
        throw new QException(QExceptionCode.E2204, new String[] { JPQL_GET_NEW_ID, "qp_agent" });

    }

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
