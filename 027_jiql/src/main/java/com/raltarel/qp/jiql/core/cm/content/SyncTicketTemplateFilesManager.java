package com.raltarel.qp.jiql.core.cm.content;

/**
 * Implementations place ticket template media in the surface application content directory.
 */
public interface SyncTicketTemplateFilesManager {

    /**
     * Sync current/active content, i.e. ticket templates used for the active surface application configurations for all
     * users (branches). Do not download if agent is central
     *
     * @param branchId
     *            branchId to handle settings for
     */
    void syncCurrentContent(Integer branchId);

}
