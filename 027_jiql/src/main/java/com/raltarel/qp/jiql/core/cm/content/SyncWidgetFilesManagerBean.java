/*
 * On an agent that is not central, makes sure every widget used by surface applications is
 * installed locally at central's version. It checks that the widget backend responds, then looks
 * up each surface application widget among the installed widgets. A widget that is missing or out
 * of date triggers a download event whose URL is built from system parameters and the central host
 * property. Whether a widget is out of date comes from the supplied version map, or, when the map
 * is null, from a version-check command sent to central for each widget. Failures are logged and
 * never thrown to the caller.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.util.EventFactory;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.events.listener.PublishEventTask;
import com.raltarel.qp.jiql.core.surface.SurfaceApplicationManager;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

public class SyncWidgetFilesManagerBean implements SyncWidgetFilesManager {
    
    /**
     * The logger is keyed to the interface class, not to this bean.
     */
    private static final Logger log = LoggerFactory.getLogger(SyncWidgetFilesManager.class);
    
    private ConnectionManager connectionManager;
    private SurfaceApplicationManager surfaceApplicationManager;
    private WebWidgetService webWidgetService;
    private SystemParameterCache systemParameterCache;
    /**
     * Created by this bean rather than injected, and used only to run the download-event
     * publishing tasks.
     */
    private final ConcurrentTaskScheduler publishScheduler = new ConcurrentTaskScheduler();
    
    @Autowired
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
    
    @Autowired
    public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
        this.surfaceApplicationManager = surfaceApplicationManager;
    }
    
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
    
    @Autowired
    public void setWebWidgetService(WebWidgetService webWidgetService) {
        this.webWidgetService = webWidgetService;
    }
    

    @Override
    public void syncWidgets(Map<String, String> centralWidgetVersions) {
        
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }
        
        log.info("Checking if there are new or changed widgets that needs to be downloaded");

        try {
            // If the backend does not answer, nothing is checked or downloaded on this call.
            if(!this.webWidgetService.ping()) {
                log.warn("Could not sync widgets on BRANCH_PUBLISH, widget backend not responding!");
                return;
            }
            Set<String> surfaceApplicationWidgetIdentifiers = surfaceApplicationManager.getSurfaceApplicationWidgets();

            List<WidgetAdapter> availableWidgets = this.webWidgetService.getAvailableWidgets(null);
            
            // For each surface widget, the installed list is searched in order, and the first
            // entry with the same identifier decides the outcome.
            for (String widgetIdentifier : surfaceApplicationWidgetIdentifiers) {
                boolean found = false;
                boolean needsUpdate = false;
                for (WidgetAdapter wa : availableWidgets) {
                    if (wa.getIdentifier().equals(widgetIdentifier)) {
                        found = true;
                        // A null map means central is asked once per installed match. The cast and
                        // unboxing throw if the result is not a Boolean, and the outer catch then
                        // ends the whole loop, so the remaining widgets go unchecked.
                        if (centralWidgetVersions == null) {
                            Command checkVersionCmd = CommandFactory.createWidgetVersionCheckCommand(widgetIdentifier, wa.getVersion());	                        
                            Result result = connectionManager.sendCommand(checkVersionCmd);
                            needsUpdate = (Boolean) result.getResult();
                        } else {
                            needsUpdate = doVersionsDiffer(widgetIdentifier, wa.getVersion(), centralWidgetVersions);
                        }
                        break;
                    }
                }
                if (!found || needsUpdate) {  // If not found or outdated, download it.
                    Event downloadEvent = createWidgetDownloadEvent(widgetIdentifier);
                    // Publishing the download event is handed to a shared scheduler so the loop
                    // does not wait on it.
                    publishScheduler.execute(new PublishEventTask(connectionManager, downloadEvent));
                }
            }
            
        } catch (Throwable e) {
            // Exceptions are logged with the QP-formatted stack trace; other Throwables are logged
            // as they are.
            if(e instanceof Exception) {
                log.error("Failed to synchronise widgets, "+e.getMessage(), QException.getQPStackTrace((Exception) e));
            } else {
                log.error("Failed to synchronise widgets, "+e.getMessage(), e);
            }
        }
    }
    

    /**
     * Returns true when the map is null, lacks the identifier, or holds a different version
     * string. For example, with the map {"clock":"1.2"}, a local "1.2" gives false, and a local
     * "1.3" or a widget absent from the map gives true.
     */
    private boolean doVersionsDiffer(String identifier, String version, Map<String, String> centralWidgetVersions) {
        if (centralWidgetVersions == null || (!centralWidgetVersions.containsKey(identifier) || !version.equals(centralWidgetVersions.get(identifier)))) {
             return true;
        }
        return false;
    }

    /**
     * The protocol and port come from system parameters and the host from the properties file. The
     * file name is the identifier's text after its last '/', plus ".wgt": "a/b/clock" gives
     * "/wookie/upload/clock.wgt". An identifier with no '/' has lastIndexOf equal to -1, so the
     * whole identifier is used.
     */
    private Event createWidgetDownloadEvent(String widgetIdentifier) throws QException {
        String PROTOCOL = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.protocol");
        String HOST = PropertiesUtil.getProperty("central.host");
        // A port value that is not numeric throws an unchecked NumberFormatException, which
        // syncWidgets catches, and the sync stops.
        Integer PORT = Integer.parseInt(systemParameterCache.getSystemParameterValue("agent.runtime.central.http.port"));

        String downloadUrl = "/wookie/upload/"+widgetIdentifier.substring(widgetIdentifier.lastIndexOf("/")+1)+".wgt";
        
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path, and
            // toASCIIString escapes any non-ASCII characters, so the event carries a plain ASCII
            // URL.
            URI uri = new URI(PROTOCOL, null, HOST, PORT, downloadUrl, null, null);
            return EventFactory.createWidgetDownloadEvent(uri.toASCIIString());
        } catch(URISyntaxException e) {
            // A URL that cannot be built is reported as a QException with code E7011, carrying the
            // URL parts joined as text.
            throw new QException(QExceptionCode.E7011, new String[]{PROTOCOL+"://"+HOST+":"+PORT+"/"+downloadUrl});
        }
    }
}
