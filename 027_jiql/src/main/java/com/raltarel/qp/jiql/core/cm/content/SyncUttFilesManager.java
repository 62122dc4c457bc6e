package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;

/**
 * Of these two methods, only deleteUnusedUttContent declares QException. syncUttFiles returns no
 * result.
 */
public interface SyncUttFilesManager {

    /** Try download the branch's UTT files and copy them to the directory where the other media files exists
     * 
     * @param agentId Id of the QAgent the checksums are requested for
     * @param branchId BranchId it should try download for
     */
    void syncUttFiles(String agentId, Integer branchId);

    /** Checks if there are some texts used in current utt configurations that can be removed
     */
    void deleteUnusedUttContent() throws QException;
}
