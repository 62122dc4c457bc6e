/*
 * Manages widgets for agents as a stateless bean that delegates widget operations to
 * `WebWidgetService`. Metadata events carry the white-list URLs and the device codes of surface
 * types that allow widgets, and are sent over the websocket server to one agent or to every agent.
 * Widget package paths are built from the identifier's last path segment under an "upload" folder.
 * A map of widget versions is cached in static fields shared by all bean instances and guarded by
 * `cacheLock`, expiring after a lifetime read from a system property.
 */
package com.raltarel.qp.core.widget.ejb;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.util.EventFactory;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.WhiteListAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.text.VersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(WidgetManager.class)
public class WidgetManagerBean implements WidgetManager {

    private static final Logger log = LoggerFactory.getLogger(WidgetManagerBean.class);
    private static final String WOOKIE_UPLOAD_FOLDER_PATH = "upload";
    private static final String WIDGET_VERSION_CACHE_LIFETIME = "widget.version.cache.lifetime";
    /**
     * 1800000 ms is 30 minutes.
     */
    private static final long DEFAULT_WIDGET_VERSION_CACHE_LIFETIME = 1800000;

    /**
     * Static, so shared by every pooled instance; null means not yet loaded or expired. Access to
     * it and `lastFetchTime` goes through `cacheLock`.
     */
    private static Map<String, String> cachedWidgetMap = null;
    private static Long lastFetchTime = null;
    private static Object cacheLock = new Object();
    /**
     * `Long.getLong` reads the `widget.version.cache.lifetime` system property in milliseconds,
     * evaluated when each instance is created.
     */
    private Long cacheLifetime = Long.getLong(WIDGET_VERSION_CACHE_LIFETIME, DEFAULT_WIDGET_VERSION_CACHE_LIFETIME);

    @EJB
    WebWidgetService webWidgetService;

    @EJB
    private WebSocketServer webSocketServer;

    @EJB
    AgentManager queueEngineManager;

    @EJB
    SurfaceTypeDao surfaceTypeDao;

    @Override
    public void publishWidgetMetaDataToAllQAgents() throws QException {
        // The lists are built once and the same event data is sent to each agent returned by the
        // agent manager.
        List<SurfaceType> surfaceTypes = surfaceTypeDao.getAll();
        List<WhiteListAdapter> whiteList = webWidgetService.getWhiteList();
        List<Integer> deviceTypeStrList = toDeviceTypeStrList(surfaceTypes);
        List<String> whiteListStrList = toWhiteListStrList(whiteList);

        List<QAgentDTO> queueEngines = queueEngineManager.getAgents();
        for (QAgentDTO queueEngine : queueEngines) {
            sendWidgetMetaDataSyncEvent(queueEngine.getId(), whiteListStrList, deviceTypeStrList);
        }
    }

    @Override
    public void createWidget(String fileName, byte[] data) throws QException {
        webWidgetService.uploadFile(fileName, data);
    }

    @Override
    public void sendWidgetMetaDataSyncEvent(String queueEngineId) throws QException {
        List<SurfaceType> surfaceTypes = surfaceTypeDao.getAll();
        List<WhiteListAdapter> whiteList = webWidgetService.getWhiteList();
        List<Integer> deviceTypeStrList = toDeviceTypeStrList(surfaceTypes);
        List<String> whiteListStrList = toWhiteListStrList(whiteList);

        Event evt = EventFactory.createWidgetMetaDataEvent(whiteListStrList, deviceTypeStrList);
        sendEvent(evt, queueEngineId);
    }

    @Override
    public Boolean checkWidgetVersion(String widgetIdentifier, String widgetVersion) throws QException {
        WidgetAdapter widget = webWidgetService.getWidget(widgetIdentifier);
        // The caller's version is compared with the version the widget service reports, and
        // `VersionUtil.allowUpdate` decides the result.
        return VersionUtil.allowUpdate(widgetVersion, widget.getVersion());
    }

    private List<String> toWhiteListStrList(List<WhiteListAdapter> whiteList) {
        List<String> l = new ArrayList<>();
        for (WhiteListAdapter whiteListEntry : whiteList) {
            l.add(whiteListEntry.getUrl());
        }
        return l;
    }

    private List<Integer> toDeviceTypeStrList(List<SurfaceType> deviceTypes) {
        List<Integer> l = new ArrayList<>();
        for (SurfaceType dt : deviceTypes) {
            // Only surface types that allow widgets contribute their allowed device code.
            if (dt.widgetsAllowed()) {
                l.add(dt.getAllowedDevice());
            }
        }
        return l;
    }

    private void sendWidgetMetaDataSyncEvent(String queueEngineId, List<String> whiteList, List<Integer> deviceCodes) throws QException {
        Event evt = EventFactory.createWidgetMetaDataEvent(whiteList, deviceCodes);
        sendEvent(evt, queueEngineId);
    }

    private void sendEvent(Event evt, String queueEngineId) throws QException {
        webSocketServer.sendEvent(queueEngineId, evt);
    }

    @Override
    public String getWidgetDownloadUrl(WidgetAdapter wa) {
        String fileName = resolveWidgetFileName(wa.getIdentifier());
        // For example identifier "a/b/clock" gives "/upload/clock.wgt".
        return "/" + WOOKIE_UPLOAD_FOLDER_PATH + "/" + fileName;
    }

    @Override
    public Map<String, String> getAllWidgetVersions() {
        Map<String, String> widgetMap = null;

        // Expiry is checked and the cache read under the lock, but fetching happens outside it, so
        // concurrent callers that all miss may each fetch, and the last one stored wins.
        synchronized (cacheLock) {
            validateCacheSettings();
            widgetMap = cachedWidgetMap;
        }

        if (widgetMap == null) {

            widgetMap = new HashMap<>();

            try {

                List<WidgetAdapter> availableWidgets = webWidgetService.getAvailableWidgets(null);

                if (availableWidgets != null) {
                    for (WidgetAdapter widget : availableWidgets) {
                        widgetMap.put(widget.getIdentifier(), widget.getVersion());
                    }
                }

            } catch (QException e) {
                // Failures are logged with the stack trace only at debug level, otherwise as a
                // one-line warning.
                if (log.isDebugEnabled()) {
                    log.debug("Unable to fetch all widget versions.", e);
                } else {
                    log.warn("Unable to fetch all widget versions. {}", e.getMessage());
                }
                //null value indicates unknown versions. Thus safest to return null
                widgetMap = null;
            }

            // Only a successful result is cached, with its fetch time; a null result is not
            // stored, so the next call retries.
            if (widgetMap != null) {
                synchronized (cacheLock) {
                    cachedWidgetMap = widgetMap;
                    lastFetchTime = System.currentTimeMillis();
                }
            }
        }

        return widgetMap;
    }

    /**
     * Must be called with `cacheLock` held. Example: fetched at t=0 with lifetime 1800000, the map
     * is still valid at t=1800000 and cleared at t=1800001 because the test is strict.
     */
    private void validateCacheSettings() {

        if (cachedWidgetMap != null && lastFetchTime != null) {
            long now = System.currentTimeMillis();
            if (now > lastFetchTime + cacheLifetime) {
                cachedWidgetMap = null;
                lastFetchTime = null;
            }
        }
    }

    @Override
    public String resolveWidgetFileName(String identifier) {
        // `lastIndexOf` gives -1 when there is no slash, so the whole identifier is kept: "clock"
        // becomes "clock.wgt".
        return identifier.substring(identifier.lastIndexOf("/") + 1) + ".wgt";
    }

    @Override
    public byte[] getWidgetData(WidgetAdapter widget) throws QException {
        String downloadUrl = getWidgetDownloadUrl(widget);
        // The relative download path is handed to the widget service, which resolves it against
        // the widget server and returns the raw bytes.
        return webWidgetService.getWidgetData(downloadUrl);
    }

    /**
     * Lets the websocket server be set directly instead of through injection.
     */
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

}
