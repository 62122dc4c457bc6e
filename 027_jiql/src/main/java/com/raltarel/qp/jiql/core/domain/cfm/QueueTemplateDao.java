package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Interface for queue template DAO.
 */
public interface QueueTemplateDao extends Dao<QueueTemplateJpa> {
    /**
     * Returns a queue template object identified by its ID value.
     *
     * @param id ID of the queueTemplate object to retrieve, not null
     *
     * @return the retrieved queue template
     *
     * @throws QException if the specified id-keyed object cannot be found
     */
    QueueTemplateJpa getByQueueSelector(final Integer id) throws QException;

    /**
     * Returns a queue template object identified by its service group ID value.
     *
     * @param id ID of the service group to retrieve, not null
     *
     * @return the retrieved queue template
     *
     * @throws QException
     */
    QueueTemplateJpa getByServiceGroup(final Integer id) throws QException;

    /**
     * Get the QueueTemplate linked to a given WorkProfile name.
     *
     * @param workProfile the name of the WorkProfile to fetch
     *
     * @return the associated QueueTemplate; if none is found or {@code workProfile} is {@code null}, returns an empty
     * {@link List}
     *
     * @throws QException
     */
    List<QueueTemplateJpa> getByWorkProfile(final String workProfile) throws QException;

    /**
     * Find a list of QueueTemplates by name.
     *
     * @param name name of the template; cannot be {@code null}
     *
     * @return list of QueueTemplates
     *
     * @throws QException
     */
    List<QueueTemplateJpa> findByName(final String name) throws QException;

    /**
     * Get list of queue template IDs referenced in calling rules for the specified work profile.
     *
     * @param workProfileId the work profile ID against which to search calling rules
     *
     * @return a list of queue template IDs
     *
     * @throws QException if a generic core error occurs
     */
    List<Integer> getQueueTemplateIds(Integer workProfileId) throws QException;

    /**
     * Finds queue templates which are not used by any of the existing queues
     * 
     * @return a list of unused queue templates
     * @throws QException if a generic core error occurs
     */
    List<QueueTemplateJpa> getAllUnusedQueueTemplates() throws QException;

    /**
     * Queries database to get the queue template with the given original ID for a Queue of the given branch
     * 
     * @param id        ID of branch object, not null
     * @param origId    original ID of QueueTemplate object, not null
     * @return found QueueTemplateJpa object
     * @throws QException 
     */
    QueueTemplateJpa getByBranchAndOrigId(Integer id, Integer origId) throws QException;
}
