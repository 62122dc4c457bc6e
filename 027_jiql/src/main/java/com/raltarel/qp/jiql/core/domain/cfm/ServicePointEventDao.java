package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * This Interface is for persisting
 * {@link com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa}
 */
public interface ServicePointEventDao extends Dao<ServicePointEventJpa>
{
    /**
     * find() finds a {@link ServicePointEventJpa} by {@code servicePointId} and {@code eventName}
     * 
     * @param servicePointId
     * @param eventName
     * @return the {@link ServicePointEventJpa}, or null if none is found
     * @throws QException
     */
    ServicePointEventJpa find(Long servicePointId, String eventName) throws QException;

    /**
     * findByServicePoint() finds the {@link ServicePointEventJpa}s associated with the
     * servicePointId, ordered by event time.
     * 
     * @param servicePointId
     * @return list of the {@link ServicePointEventJpa}
     * @throws QException
     */
    List<ServicePointEventJpa> findByServicePoint(Long servicePointId) throws QException;

    /**
     * deleteByServicePoint() removes the {@link ServicePointEventJpa}s of the servicePointId
     * from the database.
     * 
     * @param servicePointId
     * @throws QException
     */
    void deleteByServicePoint(Long servicePointId) throws QException;

    /**
     * findByServicePointAndEvent() find the {@link ServicePointEventJpa} by servicePointId and
     * eventname
     * 
     * @param servicePointId
     * @param eventName
     * @throws QException
     */
    List<ServicePointEventJpa> findByServicePointAndEvent(Long servicePointId, String eventName)
            throws QException;

    /**
     * Removes all {@link ServicePointEventJpa}s of the branch.
     */
    public void deleteByBranch(Integer branchId) throws QException;

    /**
     * Finds the latest USER_SERVICE_POINT_SESSION_START event of the service point, or null.
     */
    public ServicePointEventJpa findLatestUserServicePointSessionStart(Integer branchId,
            Long servicePointId) throws QException;
}
