/*
 * Declares lookups of the current and the next journey for a service, both keyed by an original
 * service id and a branch id, with failures raised as QException.
 */
package com.raltarel.qp.jiql.core.journey;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.journey.domain.JourneyJpa;

/**
 * Finds the journey a service shows today, or the next one, by the date of the branch.
 */
public interface JourneyScheduleManager {

	JourneyJpa findCurrentJourney(Integer serviceOrigId, Integer branchId) throws QException;

	JourneyJpa findNextJourney(Integer serviceOrigId, Integer branchId) throws QException;
}
