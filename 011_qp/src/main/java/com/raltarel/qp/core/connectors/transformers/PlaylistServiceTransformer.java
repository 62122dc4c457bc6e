/*
 * Declares, per branch, the content set to prefetch and the current Program for a surface
 * application, plus the current Program fetched from central by gdaId.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Program;
import com.raltarel.qp.exception.QException;

import java.util.Set;

public interface PlaylistServiceTransformer {
    Set<String> findPrefetchContent(Integer surfaceApplicationId, Integer branchId) throws QException;

    Program getCurrentPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException;

    Program getCurrentPlaylistFromCentral(Integer gdaId, Integer branchId) throws QException;
}
