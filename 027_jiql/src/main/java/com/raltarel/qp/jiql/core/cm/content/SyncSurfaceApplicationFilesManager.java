package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;

public interface SyncSurfaceApplicationFilesManager {
    /** Sync current/active content, i.e. content and fonts used by the surface applications
     * Do not download if agent is central
     *
     * @param branchId ID for the agent branch
     */
    void syncCurrentContent(Integer branchId);

    /**
     * Removes unused files from the surface application content directory, keeping ticket template
     * resources.
     */
    void deleteUnusedContent() throws QException;

}
