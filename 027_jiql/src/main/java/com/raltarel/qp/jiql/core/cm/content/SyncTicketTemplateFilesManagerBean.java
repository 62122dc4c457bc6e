/*
 * Downloads the media files referenced by ticket templates to a non-central agent.
 * syncCurrentContent takes the resource names from TicketTemplateManager, prefixes them with the
 * surface application content path read from SystemParameterCache, and hands them to
 * ContentSyncManager as TICKET content for the given branch. Ticket media therefore shares its
 * directory with surface application content.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateManager;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncTicketTemplateFilesManagerBean implements SyncTicketTemplateFilesManager {

    private static final Logger log = LoggerFactory.getLogger(SyncTicketTemplateFilesManager.class);

    private ContentSyncManager contentSyncManager;
    private TicketTemplateManager ticketTemplateManager;
    private SystemParameterCache systemParameterCache;

    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }

    @Autowired
    public void setTicketTemplateManager(TicketTemplateManager ticketTemplateManager) {
        this.ticketTemplateManager = ticketTemplateManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Override
    public void syncCurrentContent(Integer branchId) {
        // do not allow central to download content
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }

        // Any Throwable is logged and swallowed, so a failed sync leaves existing files as they
        // are and never reaches the caller.
        try {
            log.info("Checking if there are new or changed ticket template content that needs to be downloaded");
            // fetch all resources used in ticket templates and check if it
            // exists on the agent
            Set<String> ticketResources = ticketTemplateManager.getMediaResourcesFromTickets();

            // This reads the same parameter the surface application sync uses, so ticket files
            // land in the directory that the surface cleanup lists and keeps them in.
            String surfaceApplicationContentPath = getSurfaceApplicationContentPath();
            Set<String> ticketFilePathsOnAgent = ContentPathUtil.addRelativePathToContent(ticketResources, surfaceApplicationContentPath);
            contentSyncManager.downloadChangedOrNewFiles(ticketFilePathsOnAgent, ContentType.TICKET, branchId);

        } catch (Throwable e) {
            // Exceptions are logged with the QP stack trace, while other throwables such as errors
            // are logged directly.
            if (e instanceof Exception) {
                log.error("Failed to synchronise content for ticket templates, " + e.getMessage(), QException.getQPStackTrace((Exception)e));
            } else {
                log.error("Failed to synchronise content for ticket template, " + e.getMessage(), e);
            }
        }
    }

    /**
     * The path is read from the parameter cache on every sync rather than stored in a field.
     */
    private String getSurfaceApplicationContentPath() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.surfaceApplicationContentPath");
    }

}
