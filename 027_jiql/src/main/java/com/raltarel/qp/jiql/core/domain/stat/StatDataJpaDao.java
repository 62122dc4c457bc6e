/*
 * Reads pending stat messages in ascending id order, in batches that skip ids already taken, and
 * counts them. Both reads swallow failures: the batch read then gives an empty list and the count
 * gives -1, so neither throws to its caller.
 */
package com.raltarel.qp.jiql.core.domain.stat;

import com.raltarel.qp.core.domain.JpaDao;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Data access object for {@link StatDataJpa} entities.
 * Insert new messages and retrieve messages to send to stat target(s)
 */
public class StatDataJpaDao extends JpaDao<StatDataJpa> implements StatDataDao {
            
    private final static String JPQL_GET_MESSAGES = "SELECT m FROM StatDataJpa m ORDER BY m.id";
    private final static String JPQL_GET_MESSAGES_LIMITED = "SELECT m FROM StatDataJpa m WHERE m.id NOT IN :ids ORDER BY m.id";

    @Override
    public List<StatDataJpa> getNextMessages(Integer sendQueueSize, 
            Set<Long> messageIDsToIgnore) {
        List<StatDataJpa> result = Collections.emptyList();
        try{
            Query query = null;
            // A null or empty ignore set takes the unfiltered query, so the NOT IN clause is only
            // built with at least one id.
            if (messageIDsToIgnore == null || messageIDsToIgnore.isEmpty()) {
                query = getEntityManager()
                            .createQuery(JPQL_GET_MESSAGES);
            } else {
                query = getEntityManager()
                            .createQuery(JPQL_GET_MESSAGES_LIMITED)
                            .setParameter("ids", messageIDsToIgnore );
            }
            // The batch size is unboxed here, so a null size fails inside the try and yields the
            // empty list. Example: size 50 with ids {1, 2} ignored returns the 50 lowest remaining
            // ids.
            result = query.setMaxResults(sendQueueSize).getResultList();
        } catch (Exception e) {
            String msg = "Could not retrieve next batch of unprocessed stat messages";
            // The stack trace is attached only when debug logging is on; the message is logged at
            // warn level either way.
            if (log.isDebugEnabled()) {
                log.warn(msg, e);
            } else {
                log.warn(msg);
            }
        }
        return result;
    }

    @PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.stat.StatDataDao#getStatDataMessagesCount()
     */
    @Override
    public Long getStatDataMessagesCount() {
        // Starts at -1 so that a failed count is returned as -1 instead of a real row count.
        Number rows = -1L;
        try {
            Query q = entityManager.createQuery("SELECT COUNT(sd) FROM StatDataJpa sd");
            rows = (Number) q.getSingleResult();
        } catch (Exception e) {
            log.warn("Could not retrieve number of unprocessed stat messages");
        }
        return rows.longValue();
    }

}
