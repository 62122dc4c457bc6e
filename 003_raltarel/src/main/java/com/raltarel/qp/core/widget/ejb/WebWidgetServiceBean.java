/*
 * Provides the container-managed web widget service, combining a widget server reached through the
 * inherited connector with per-application attribute records kept by the surface DAO. Each method
 * that talks to the widget server calls `init()` before `getWookieService()` and turns
 * `WookieConnectorException` into a `QException` through the inherited handler. Attribute values
 * saved for an application and component override the defaults the widget server reports, or are
 * appended to a widget instance. Deleting a widget is refused while any saved surface application
 * still references it. Locale and port lookups fall back from session or system properties to
 * fixed defaults.
 */
package com.raltarel.qp.core.widget.ejb;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.TSAWidgetAttribute;
import com.raltarel.qp.core.domain.se.TSAWidgetAttributeDao;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.core.widget.BaseWidgetServiceBean;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.Widget;
import com.raltarel.qp.core.widget.connector.WidgetAttribute;
import com.raltarel.qp.core.widget.connector.WidgetInstance;
import com.raltarel.qp.core.widget.connector.WookieConnectorException;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(WebWidgetService.class)
public class WebWidgetServiceBean extends BaseWidgetServiceBean {

    private static final Logger log = LoggerFactory.getLogger(WebWidgetServiceBean.class);
    /**
     * Port used when the `central.http.port` system property is unset or blank.
     */
    private static final String QP_PORT = "8080";
    //EJBs
    @EJB
    private SurfaceCentralDao surfaceCentralDao;
    @EJB
    private TSAWidgetAttributeDao tsaWidgetAttributeDao;
    @EJB
    private CentralSystemManager systemManager;

    /**
     * Retrieves the logged in user's locale. If such a locale is not found, then the general platform locale is returned.
     * If such a locale is not found, then the Java system default locale is returned.
     */
    @Override
    protected String getLocale() {
        String locale = null;
        try {
            // Any failure reading the session locale is logged and swallowed so the platform and
            // Java fallbacks still run.
            locale = SecurityUtil.getLocale();
        } catch (Exception e) {
            log.error("Failed to retrieve locale from user session, falling back on system default locale. Error: {}.", e.getMessage());
        }
        // An empty session locale counts as missing here, but at the next check only null from the
        // platform parameter triggers the Java default, so an empty platform value is returned
        // as-is.
        if (locale == null || locale.isEmpty()) {
            locale = systemManager.getSystemParameterValueForDefaultAgentProfile("general.system.locale");
        }
        if (locale == null) {
            log.error("Couldn't find general parameter 'general.system.locale'. Will default to Java system default locale: '" + Locale.getDefault() + "'");
            // `Locale.toString` gives the language_COUNTRY form, for example "en_US".
            locale = Locale.getDefault().toString();
        }

        return locale;
    }

    @Override
    protected String getPort() throws QException {
        String port = System.getProperty("central.http.port");
        // The property is trimmed only for the blank test: " " falls back to "8080", while " 9090"
        // is returned untrimmed.
        return port != null && !port.trim().isEmpty() ? port : QP_PORT;
    }

    @Override
    public void saveWidgetServiceMapping(String currentWidgetId, List<Integer> deviceTypeCodes) throws QException {
        // `init()` must run before `getWookieService()` so the connector is ready; connector
        // failures are rethrown as `QException`.
        init();
        try {
            getWookieService().updateWidgetServiceMapping(currentWidgetId, deviceTypeCodes);
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public boolean isImageUsedByWidget(String path) throws QException {
        return tsaWidgetAttributeDao.isImageUsedByWidget(path);
    }

    @Override
    public void deleteWidget(String guid) throws QException {
        // The usage check runs before `init()`, so a widget still in use fails with E7008 without
        // contacting the widget server.
        validateWidgetNotInUse(guid);

        init();
        try {
            getWookieService().deleteWidget(guid);
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    protected void validateWidgetNotInUse(String guid) throws QException {
        List<SurfaceApplication> resultList = surfaceCentralDao.getSurfaceApplicationsWithWidget(guid);

        // Application names are joined with commas for the E7008 message, for example apps "A" and
        // "B" give "A,B," and then "A,B" once the trailing comma is cut.
        if (resultList != null && resultList.size() > 0) {
            StringBuilder buf = new StringBuilder();
            for (SurfaceApplication sa : resultList) {
                buf.append(sa.getName()).append(",");
            }
            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);
            }
            throw new QException(QExceptionCode.E7008, new String[]{buf.toString()});
        }
    }

    @Override
    public void deleteWidgetAttributes(String guid, Integer applicationId, String componentId) throws QException {
        // A null application id is logged and ignored; nothing is deleted.
        if (applicationId == null) {
            log.warn("Tried to delete widget attributes for NULL applicationId.");
            return;
        }

        SurfaceApplication sa = (SurfaceApplication) surfaceCentralDao.findById(applicationId);
        List<TSAWidgetAttribute> widgetAttributes = sa.getWidgetAttributes();
        Iterator<TSAWidgetAttribute> i = widgetAttributes.iterator();
        while (i.hasNext()) {
            TSAWidgetAttribute attr = i.next();
            // An attribute is removed only when both the widget identifier and the component id
            // match, so other components using the same widget keep theirs.
            if (attr.getWidgetIdentifier().equals(guid) && attr.getWidgetComponentId().equals(componentId)) {
                // Removing through the iterator keeps the application's list consistent while
                // looping; the row is also deleted by id, and `update` afterwards persists the
                // trimmed list.
                i.remove();
                surfaceCentralDao.deleteWidgetAttribute(attr.getId());
            }
        }
        surfaceCentralDao.update(sa);
    }

    @Override
    public WidgetAdapter getWidgetWithProperties(String guid, Integer applicationId, String componentId) throws QException {
        SurfaceApplication sa = null;
        List<TSAWidgetAttribute> resultList = null;
        // A null or -1 application id means the application is not yet saved, so no stored
        // attributes are looked up and the widget's defaults are returned; a missing result is
        // also tolerated.
        try {
            //ignore case when application is not saved to db (new)
            if (applicationId != null && applicationId != -1) {
                //Find saved application by id
                sa = (SurfaceApplication) surfaceCentralDao.findById(applicationId);
                //Get all widget attributes for that application
                resultList = sa.getWidgetAttributes();
            }
        } catch (NoResultException nre) {
            //ignore no widget attributes for application
        }

        // Unlike the other methods, `init()` runs here only when no connector exists yet.
        if (getWookieService() == null) {
            init();
        }
        try {
            Widget widget = getWookieService().getWidget(guid);

            // A widget unknown to the widget server yields null rather than an exception, so
            // callers must handle null.
            if (widget == null) {
                log.warn("A widget identified by " + guid + " was requested, but not found on the Wookie server. This is probably due to the SurfaceApplication ID [" + applicationId + "] referencing a deleted widget.");
                return null;
            }

            WidgetAdapter wa = new WidgetAdapter(widget);

            // For each stored attribute of this component, the first widget attribute with the
            // same key takes the stored value; stored keys without a match are ignored. Example:
            // stored "color"="red" over default "color"="blue" returns "red".
            if (resultList != null) {
                for (TSAWidgetAttribute twa : resultList) {
                    //Only match if component matches
                    if (twa.getWidgetComponentId().equals(componentId)) {
                        for (WidgetAttribute wattr : wa.getAttributes()) {
                            if (twa.getKey().equals(wattr.getKey())) {
                                wattr.setValue(twa.getValue());
                                break;
                            }
                        }
                    }
                }
            }
            return wa;
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public void deleteWhiteListEntry(Integer whiteListEntryId) throws QException {
        init();
        try {
            getWookieService().deleteWhiteListEntry(whiteListEntryId);
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public void createWhiteListEntry(String url) throws QException {
        init();
        try {
            getWookieService().createWhiteListEntry(url);
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    protected WidgetInstanceAdapter enrichWithAttributes(WidgetInstance wi, String widgetId, Long applicationId, String componentId, Boolean isPreview) throws QException {
        // The instance's url, id, title, size and standalone flag are copied, then every stored
        // attribute matching both widget id and component id is appended with a null last
        // argument; widget-server defaults are not merged here.
        WidgetInstanceAdapter wia = new WidgetInstanceAdapter(wi.getUrl(), wi.getId(), wi.getTitle(), wi.getHeight(), wi.getWidth(), wi.getStandalone());
        SurfaceApplication sa = (SurfaceApplication) surfaceCentralDao.findById(applicationId);
        List<TSAWidgetAttribute> widgetAttributes = sa.getWidgetAttributes();
        for (TSAWidgetAttribute twa : widgetAttributes) {
            if (twa.getWidgetIdentifier().equals(widgetId) && twa.getWidgetComponentId().equals(componentId)) {
                wia.getAttributes().add(new WidgetAttribute(twa.getKey(), twa.getType(), twa.getName(), twa.getDescription(), twa.getValue(), null)); //todo: do we need to resolve value?
            }
        }
        return wia;
    }

    @Override
    public byte[] getWidgetData(String wookieUrl) throws QException {
        // The given path is appended to the internal widget server URL with exactly one leading
        // slash added if absent; a malformed result maps to E3400 and a read failure to E3401,
        // with the stream closed by try-with-resources.
        String fullDownloadUrl = getWookieInternalUrl() + ensureStartsWithSlash(wookieUrl);
        URL url;
        try {
            url = new URL(fullDownloadUrl);
        } catch (MalformedURLException e) {
            throw new QException(QExceptionCode.E3400, new String[]{e.getMessage()});
        }
        try (InputStream inputStream = url.openStream()) {
            log.debug("Using widget download url : " + fullDownloadUrl);
            return FileUtil.getBytesFromStream(inputStream);
        } catch (IOException e) {
            throw new QException(QExceptionCode.E3401, new String[]{e.getMessage()});
        }
    }

    private String ensureStartsWithSlash(String wookieUrl) {
        // For example "upload/a.wgt" becomes "/upload/a.wgt", while "/upload/a.wgt" is kept as is.
        return StringUtils.startsWith(wookieUrl, "/") ? wookieUrl : "/" + wookieUrl;
    }

    @Override
    protected String getWookieOverrideUrl() {
        // Returns null when the `wookie.base.url` system property is not set.
        return System.getProperty("wookie.base.url", null);
    }

    @Override
    protected String rewriteUrlUsingHttpServletRequest(String widgetUrl, HttpServletRequest httpServletRequest) {
        //No additions, default implementation no change
        return widgetUrl;
    }

    @Override
    protected String rewriteUrlUsingJiqlParameters(String widgetUrl) {
        //No additions, default implementation no change
        return widgetUrl;
    }
}
