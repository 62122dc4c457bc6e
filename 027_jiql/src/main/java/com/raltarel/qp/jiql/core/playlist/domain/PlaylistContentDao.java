/*
 * Declares the one extra query on playlist contents beyond the generic Dao: every content of one
 * playlist id.
 */
package com.raltarel.qp.jiql.core.playlist.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface PlaylistContentDao extends Dao<PlaylistContentJpa> {

    List<PlaylistContentJpa> findByPlaylist(Integer playlistId) throws QException;
}
