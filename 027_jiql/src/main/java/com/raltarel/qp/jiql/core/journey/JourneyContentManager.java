/*
 * Declares one lookup: the content row a journey has for one surface application, with any failure
 * raised as QException.
 */
package com.raltarel.qp.jiql.core.journey;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.journey.domain.JourneyContentJpa;

/**
 * Finds the content a journey shows on a surface application.
 */
public interface JourneyContentManager {

	JourneyContentJpa findContent(Integer journeyId, Integer surfaceApplicationId) throws QException;
}
