package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Persistence access for JourneyJpa. Query failures surface as QException.
 */
public interface JourneyDao extends Dao<JourneyJpa> {
    
    
    /**Query journeys without any usage in journey schedules
     * @return A list with Integer ids that can be used in queries where id IN (list) 
     * */
    List<Integer> findUnusedJourneys() throws QException;

}
