/*
 * Declares lookups of the current and next playlist for a surface application and branch, either
 * from local storage as entities or from Central as XML.
 */
package com.raltarel.qp.jiql.core.playlist;

import com.raltarel.qp.core.xml.playlist.PlaylistXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistJpa;

public interface PlaylistScheduleManager {

	PlaylistJpa findCurrentPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException;

	PlaylistJpa findNextPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException;

	PlaylistXml findCurrentPlaylistOnCentral(Integer surfaceApplicationId, Integer branchId) throws QException;

}
