/*
 * Declares the widget operations the application relies on: listing and fetching widgets, creating
 * widget instances, uploading and deleting widgets, keeping device services and white-list entries
 * in step with the server, checking the server, and saving API keys.
 */
package com.raltarel.qp.core.widget;

import com.raltarel.qp.api.domain.WidgetMappingDTO;
import com.raltarel.qp.core.widget.connector.WhiteListAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.exception.QException;

import java.util.Collection;
import java.util.List;

public interface WebWidgetService {

    public List<WidgetAdapter> getAvailableWidgets(String deviceType) throws QException;

    public List<WidgetMappingDTO> getWidgetMappings() throws QException;

    /**
     * BaseWidgetServiceBean returns null when the widget cannot be found, and defaults a null
     * locale to "en".
     */
    public WidgetInstanceAdapter getWidgetInstance(String widgetId, Long applicationId, String componentId, String locale, Boolean isPreview) throws QException;

    public WidgetAdapter getWidgetWithServices(String identifier) throws QException;

    /**
     * The server's services are made to match exactly the given codes.
     */
    public void syncWookieServices(Collection<Integer> deviceTypeCodes) throws QException;

    public void saveWidgetServiceMapping(String widgetIdentifier,
            List<Integer> deviceTypeCodes) throws QException;

    public WidgetAdapter getWidgetWithProperties(String widgetIdentifier, Integer applicationId, String componentId) throws QException;

    public void uploadFile(String fileName, byte[] bs) throws QException;

    public void deleteWidget(String widgetIdentifier) throws QException;

    public void deleteWidgetAttributes(String guid,Integer applicationId, String componentId) throws QException;

    public List<WhiteListAdapter> getWhiteList() throws QException;

    public void deleteWhiteListEntry(Integer id) throws QException;

    public void createWhiteListEntry(String url) throws QException;

    public boolean ping() throws QException;

    public String saveApiKey() throws QException;

    public boolean isImageUsedByWidget(String path) throws QException;

    /**
     * Replaces the whole white list: missing URLs are added and unlisted ones deleted.
     */
    void setWhiteList(List<String> whiteListParts) throws QException;

    public WidgetAdapter getWidget(String widgetIdentifier) throws QException;

    public byte[] getWidgetData(String downloadUrl) throws QException;
}
