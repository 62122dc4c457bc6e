package com.raltarel.qp.jiql.core.cms;

/**
 * Interface for the service that notifies the device manager when content (like files) have been
 * retrieved/affected.
 */
public interface CMSNotificationHandler {

    /**
     * trigger a notification of content having been retrieved (for media, plugin jar start, agent
     * config)
     *
     * @param contentType
     * @param contentId
     * @param failure     (if the resource failed to sync)
     */
    void contentRetrieved(ContentType contentType, String contentId, boolean failure);    
}
