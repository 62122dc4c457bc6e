/*
 * Declares lookups of journey content entities by journey id, and by journey id plus surface id,
 * on top of generic Dao operations.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface JourneyContentDao extends Dao<JourneyContentJpa> {

    
    public List<JourneyContentJpa> findByJourney(Integer id) throws QException;

    public JourneyContentJpa findByJourneyAndSurface(Integer journeyId, Integer surfaceId) throws QException;
}
