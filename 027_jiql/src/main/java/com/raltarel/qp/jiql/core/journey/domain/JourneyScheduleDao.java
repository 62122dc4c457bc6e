/*
 * Declares schedule queries keyed by service id and date strings. They return the journey running
 * on a date, the next one after it, and schedule lists for a window, a start range, or
 * active-plus-upcoming.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface JourneyScheduleDao extends Dao<JourneyScheduleJpa> {

    JourneyJpa findCurrentJourney(Integer serviceOrigId, String selectedDateString) throws QException;


    JourneyJpa findNextJourney(Integer serviceOrigId, String selectedDateString) throws QException;
    
    List<JourneyScheduleJpa> getAllActiveSchedules(String firstCurrentDate, String lastCurrentDate) throws QException;
    
    List<JourneyScheduleJpa> getSchedulesWithStartDateBetweenDates(String startDate, String endDate) 
                    throws QException;
    
    List<JourneyScheduleJpa> getActiveAndFutureSchedules(String currentDate) throws QException;
}
