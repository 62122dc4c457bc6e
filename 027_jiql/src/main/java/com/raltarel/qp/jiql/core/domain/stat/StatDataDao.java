package com.raltarel.qp.jiql.core.domain.stat;

import com.raltarel.qp.core.domain.Dao;

import java.util.List;
import java.util.Set;

/**
 * Data access object for the {@link StatDataJpa} entity class
 */
public interface StatDataDao extends Dao<StatDataJpa> {
    
    /**
     * Obtain the specified amount of stat messages for sending to stats targets
     * Filters out messages with the specified idsToIgnore.
     * @param batchSize Amount of messages to retrieve
     * @param msgIdsToIgnore The ids of messages to ignore (messages already on send queue)
     * @return Non-null list of maximum batchSize message entities
     */
    public List<StatDataJpa> getNextMessages(Integer batchSize, Set<Long> msgIdsToIgnore);

	/**
	 * 
	 * @return number of stat messages
	 */
	Long getStatDataMessagesCount();

}
