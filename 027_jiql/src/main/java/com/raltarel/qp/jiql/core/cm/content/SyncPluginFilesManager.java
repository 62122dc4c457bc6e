/*
 * Contract for downloading plugin files and installing them after downloads complete.
 */
package com.raltarel.qp.jiql.core.cm.content;

public interface SyncPluginFilesManager {

    void syncPlugins(Integer branchId);

    void allContentIsDownloaded(boolean failure);

}
