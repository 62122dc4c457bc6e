/*
 * Extends the generic playlist Dao with one query that returns ids rather than entities.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface PlaylistDao extends Dao<PlaylistJpa> {

    /**
     * Ids of the playlists no playlist schedule uses.
     */
    List<Integer> findUnusedPlaylist() throws QException;
}
