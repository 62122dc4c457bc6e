/*
 * Reacts to platform events by name: a widget-available event may turn into a download event that
 * is published asynchronously, a download event fetches the widget bytes and uploads them, and a
 * metadata sync pushes a whitelist and device codes to the widget service. The download event's
 * URL is built from central protocol and port system parameters plus the "central.host" property.
 * A process-wide MediaDownloadRegistry keyed by URL stops two threads from downloading the same
 * widget at once. Collaborators are injected through setters, and events with other names are
 * ignored.
 */
package com.raltarel.qp.jiql.core.widget;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.util.EventFactory;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.MediaDownloadRegistry;
import com.raltarel.qp.jiql.core.events.listener.PublishEventTask;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.jiql.core.util.UrlReaderUtil;
import com.raltarel.qp.util.text.VersionUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class WidgetEventHandler implements EventListener {
	private static final Logger log = LoggerFactory.getLogger(WidgetEventHandler.class);

    private ConnectionManager connectionManager;
    private WebWidgetService webWidgetService;
    private ThreadPoolTaskScheduler widgetEventScheduler;
    private ThreadPoolTaskExecutor widgetEventExecutor;
    private SystemParameterCache systemParameterCache;

	/**
	 * Dispatches widget available, widget download and widget metadata sync events.
	 */
    @Override
    public void handleEvent(Event event) throws QException {
        // Event names are matched exactly and case-sensitively; no other name has any effect.
        if (event.getEventName().equals("WIDGET_AVAILABLE")) {
			handleWidgetAvailableEvent(event);

		} else if (event.getEventName().equals("WIDGET_DOWNLOAD")) {
			handleWidgetDownloadEvent(event);
        } else if (event.getEventName().equals("SYNC_WIDGET_METADATA")) {
            handleSyncMetaDataevent(event);
        }
    }

    private void handleSyncMetaDataevent(Event event) throws QException {
        // Unchecked casts of the event parameters, passed on without null checks.
        List<String> whiteList = (List<String>) event.getParameter("WHITELIEST_ENTRIES");
        List<Integer> surfaceTypes = (List<Integer>) event.getParameter("DEVICE_CODE_ENTRIES");
        // The whitelist is set before the sync runs with the device codes.
        webWidgetService.setWhiteList(whiteList);
        webWidgetService.syncWookieServices(surfaceTypes);
    }

	private void handleWidgetDownloadEvent(Event event) throws QException {
		final String url = (String) event.getParameter("DOWNLOAD_URL");
		// Check and register are separate calls on the shared registry keyed by the URL string.
		if (MediaDownloadRegistry.getInstance().isBeingDownloaded(url)) {
			if (log.isWarnEnabled()) {
				log.warn("Not downloading Widget from [" + url + "], widget already being downloaded by other thread.");
			}
			return; // Preventing multiple simultaneous downloads.
		}

		MediaDownloadRegistry.getInstance().registerDownloadStart(url);

		try {
			// Download from original URL
			final byte[] data = UrlReaderUtil.readBytesFromUrl(url);
			final String fileName = url.substring((url.lastIndexOf("/")+1));
			webWidgetService.uploadFile(fileName, data);
		} catch (MalformedURLException e) {
			throw new QException(QExceptionCode.E7011, new String[]{url});
		} catch (IOException e) {
			throw new QException(QExceptionCode.E7012, new String[]{e.getMessage()});
		} finally {
			// Runs on success or failure, so the URL is released and a later event can retry it.
			MediaDownloadRegistry.getInstance().registerDownloadComplete(url);
		}
	}

	private void handleWidgetAvailableEvent(Event event) {
		Event evt;
		WidgetAdapter wa = null;
		// Only download missing widgets or newer versions
		try {
			wa = webWidgetService.getWidgetWithServices((String) event.getParameter("WIDGET_IDENTIFIER"));
            String newVersion = (String) event.getParameter("WIDGET_VERSION");
            // Downloads only when the offered version is valid and VersionUtil allows moving from
            // the deployed version to it; otherwise the event is just logged.
            if (VersionUtil.isValid(newVersion) && VersionUtil.allowUpdate(wa.getVersion(), newVersion)) {
                evt = createWidgetDownloadEvent(event);
                scheduleDownload(event, evt);
            } else if (log.isWarnEnabled()){
                log.warn("Ignoring WidgetAvailableEvent for widget " + wa.getTitle() + ". Same or older version: Available: " +
                        newVersion +
                        ", Deployed: " + wa.getVersion());
            }
		} catch (QException e) {
			// Error code E7006 from the lookup leads to a download with no version check; any
			// other QException is only logged.
			if(e.getErrorCode() == QExceptionCode.E7006.getCode()) {
				evt = null;
                try {
                    evt = createWidgetDownloadEvent(event);
                } catch (QException qe) {
                    if (log.isErrorEnabled()) {
                        log.error(qe.getMessage());
                    }
                }
                scheduleDownload(event, evt);
            } else if (log.isErrorEnabled()) {
                log.error(e.getMessage(), e);
            }
			 
		}
	}

	private Event createWidgetDownloadEvent(Event event) throws QException {
		String downloadUrl = (String) event.getParameter("DOWNLOAD_URL");
		// Protocol and port come from cached system parameters and the host from properties;
		// parseInt throws NumberFormatException on a non-numeric port, and this method does not
		// catch it.
		String PROTOCOL = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.protocol");
		String HOST = PropertiesUtil.getProperty("central.host");
		Integer PORT = Integer.parseInt(systemParameterCache.getSystemParameterValue("agent.runtime.central.http.port"));
		URI uri;
		try {
			uri = new URI(PROTOCOL, null, HOST, PORT, downloadUrl, null, null);
			return EventFactory.createWidgetDownloadEvent(uri.toASCIIString());
		} catch (URISyntaxException e) {
			throw new QException(QExceptionCode.E7011, new String[]{PROTOCOL + "://" + HOST + ":" + PORT + "/" + downloadUrl});
		}
	}

	/**
	 * This method is used to decide if the download should be scheduled or executed immediate.
	 *
     * @param availableEvent
     *            The availabe event received by JIQL
	 * @param downloadEvent
	 *            The constructed download event
	 */
	private void scheduleDownload(Event availableEvent, Event downloadEvent) {
        // A true DOWNLOAD_IMMEDIATE hands the publish task to widgetEventScheduler, otherwise to
        // widgetEventExecutor; either way the download event is published off the calling thread.
        Boolean forceImmediate = (Boolean) availableEvent.getParameter("DOWNLOAD_IMMEDIATE");

        // If the event holds the download immediate flag. Execute immediate and not scheduled.
        if (forceImmediate) {
            this.widgetEventScheduler.execute(new PublishEventTask(connectionManager, downloadEvent));
		} else {
            this.widgetEventExecutor.execute(new PublishEventTask(connectionManager, downloadEvent));
		}
	}

	/**
	 * Used by every PublishEventTask this handler creates.
	 */
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setWebWidgetService(WebWidgetService webWidgetService) {
		this.webWidgetService = webWidgetService;
	}

	public void setWidgetEventScheduler(ThreadPoolTaskScheduler widgetEventScheduler) {
		this.widgetEventScheduler = widgetEventScheduler;
	}

	public void setWidgetEventExecutor(ThreadPoolTaskExecutor widgetEventExecutor) {
		this.widgetEventExecutor = widgetEventExecutor;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}

}
