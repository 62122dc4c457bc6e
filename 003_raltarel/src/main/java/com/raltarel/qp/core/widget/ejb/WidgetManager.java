/*
 * Declares the local contract for widget management: pushing widget metadata to agents, uploading
 * widget packages, comparing versions, mapping identifiers to package file names and download
 * paths, and fetching package bytes and all widget versions.
 */
package com.raltarel.qp.core.widget.ejb;

import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;

import java.util.Map;

public interface WidgetManager {

    void publishWidgetMetaDataToAllQAgents() throws QException;

    void createWidget(String fileName, byte[] data) throws QException;

    void sendWidgetMetaDataSyncEvent(String qAgentId) throws QException;

    Boolean checkWidgetVersion(String widgetIdentifier, String widgetVersion) throws QException;

    String resolveWidgetFileName(String identifier);

    String getWidgetDownloadUrl(WidgetAdapter wa);

    byte[] getWidgetData(WidgetAdapter widget) throws QException;

    Map<String, String> getAllWidgetVersions();

}
