package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;

/**
 * Of these two methods, only deleteUnusedUttContent declares QException. syncUttFiles returns no
 * result.
 */
public interface SyncUttFilesManager {

    /** Try download the file and copy it the directory where the other media files exists
     * 
     * @param relativePath The file path
     * @param branchId BranchId it should try download for
     */
    void syncUttFiles(String relativePath, Integer branchId);

    /** Checks if there are some texts used in current utt configurations that can be removed
     */
    void deleteUnusedUttContent() throws QException;
}
