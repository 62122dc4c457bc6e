/*
 * Declares the playlist schedule queries: the current or next playlist of one surface application,
 * and date-based schedule lists across every surface application.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Dates are strings compared as strings, as in JourneyScheduleDao, so every caller must pass one
 * format whose text order matches date order.
 */
public interface PlaylistScheduleDao extends Dao<PlaylistScheduleJpa> {

    PlaylistJpa findCurrentPlaylist(Integer surfaceApplicationId, String selectedDate) throws QException;

    PlaylistJpa findNextPlaylist(Integer surfaceApplicationId, String selectedDate) throws QException;

    /**
     * Takes the first and last date of a span. The implementation counts a schedule when it starts
     * or ends on either bound, spans both bounds, or started before the first bound with no end.
     */
    List<PlaylistScheduleJpa> getAllActiveSchedules(String firstCurrentDate, String lastCurrentDate) throws QException;

    List<PlaylistScheduleJpa> getSchedulesWithStartDateBetweenDates(String startDate, String endDate) throws QException;

    List<PlaylistScheduleJpa> getActiveAndFutureSchedules(String currentDate) throws QException;
}
