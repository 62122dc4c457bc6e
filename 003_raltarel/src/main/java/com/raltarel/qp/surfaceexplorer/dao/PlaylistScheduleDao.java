package com.raltarel.qp.surfaceexplorer.dao;

import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view over PlaylistMapping rows, keyed by surface application rather than by service.
 */
@Local
public interface PlaylistScheduleDao {

    /**
     *
     * @param start- the start date
     * @param end- the end date
     * @return a list of playlist mappings matching the date interval
     * @throws QException
     */
    public List<PlaylistMapping> getScheduling(Calendar start, Calendar end) throws QException;

    /**
     *
     * @param surfaceApplication
     * @param date
     * @return a playlist mapping
     * @throws QException
     */
    public PlaylistMapping getFirstAfterDate(final SurfaceApplication surfaceApplication, Calendar date) throws QException;

    /**
     * Inserts when the mapping has no ID, otherwise updates it. Callers must use the returned
     * instance.
     */
    public PlaylistMapping saveMapping(PlaylistMapping playlistMapping) throws QException;

    /**
     * Removes the row by the mapping's ID only.
     */
    public void removeMapping(PlaylistMapping playlistMapping) throws QException;

    /**
     * Will search for the specified playlist mapping
     * @param mappingId - The ID of the playlist mapping.
     * @throws QException
     */
    public PlaylistMapping findById(Integer mappingId) throws QException;
}
