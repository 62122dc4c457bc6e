/*
 * Declares local queue lookups: a single queue found by name within a branch profile or by name
 * and type, plus listing, capped name listing and counting of the queues a branch profile uses.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface QueueDao extends Dao<QueueJpa> {

    public QueueJpa getQueueByNameAndBranchProfile(String name, Integer branchProfileId) throws QException;

    public QueueJpa getQueueByNameAndType(String name, QueueType type) throws QException;

    public List<QueueJpa> findQueuesForBranchProfile(Integer branchProfileId) throws QException;

    public List<String> findQueuesForBranchProfile(Integer branchProfileId, int maxResult) throws QException;

    public int countQueuesForBranchProfile(Integer branchProfileId) throws QException;
    
    /**
     * Takes the branch profile name first and the queue name second, the reverse of the id-based
     * overload's order.
     */
    public QueueJpa getQueueByNameAndBranchProfile(String branchProfileName, String queueName) throws QException;

}
