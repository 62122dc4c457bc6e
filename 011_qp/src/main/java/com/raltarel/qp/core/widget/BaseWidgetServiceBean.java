/*
 * Connects the application to a Wookie widget server and turns every connector failure into a
 * QException. Most operations first call init(), which stores one WookieConnectorService per
 * protocol of the internal URL in wookieServices, then fetch it with getWookieService() and
 * delegate to it. The internal URL is the override URL or a local default built from the port,
 * always ending in "/wookie". Subclasses supply the locale, port, override URL, URL rewriting and
 * attribute enrichment. Instance creation runs under wookieLock because it changes the current
 * user and shared data key of the one shared connector.
 */
package com.raltarel.qp.core.widget;

import com.raltarel.qp.api.domain.WidgetMappingDTO;
import com.raltarel.qp.core.util.HttpRequestUtil;
import com.raltarel.qp.core.widget.connector.User;
import com.raltarel.qp.core.widget.connector.WhiteListAdapter;
import com.raltarel.qp.core.widget.connector.Widget;
import com.raltarel.qp.core.widget.connector.WidgetAttribute;
import com.raltarel.qp.core.widget.connector.WidgetInstance;
import com.raltarel.qp.core.widget.connector.WookieConnectorException;
import com.raltarel.qp.core.widget.connector.WookieConnectorService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.core.widget.validation.WidgetValidator;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Base abstract class implementing some of application specific aspects of the
 * WidgetServiceBean.
 */
public abstract class BaseWidgetServiceBean implements WebWidgetService {

    private static final Logger log = LoggerFactory.getLogger(BaseWidgetServiceBean.class);
    /**
     * Appended to the plaintext that saveApiKey hashes.
     */
    private static final String SALT = "iAmaWebWidget";
    /**
     * Passed as the email address when saveApiKey stores a new key.
     */
    private static final String API_KEY_DUMMY_EMAIL = "apikey@127.0.0.1";
    private static final String QP_PORT = "8080";
    /**
     * Reads the protocol of the internal URL, which is the key of the wookieServices map.
     */
    private HttpRequestUtil httpRequestUtil = new HttpRequestUtil();

    /**
     * Chooses the error code from the cause, not from e itself. MalformedURLException and
     * UnsupportedEncodingException are subclasses of IOException, so they must be tested before
     * the IOException branch, or they would all map to E7004. A null cause or any other type falls
     * through to E7005, which carries e's message and is not logged.
     */
    protected QException handleWookieConnectorException(Exception e) {
        Throwable t = e.getCause();

        if (t instanceof UnsupportedEncodingException) {
            log.error("UnsupportedEncodingException creating REST request URL for the Wookie Server. Message: " + e.getMessage());
            return new QException(QExceptionCode.E7001);
        } else if (t instanceof ParserConfigurationException) {
            log.error("ParserConfigurationException creating XML parser when reading response from Wookie Server. Message: " + e.getMessage());
            return new QException(QExceptionCode.E7002, new String[]{e.getMessage()});
        } else if (t instanceof SAXException) {
            log.error("SAXException parsing XML response from Wookie Server. Message: " + e.getMessage());
            return new QException(QExceptionCode.E7002, new String[]{e.getMessage()});
        } else if (t instanceof MalformedURLException) {
            log.error("MalformedURLException when trying to communicate with Wookie Server. Message: " + e.getMessage());
            return new QException(QExceptionCode.E7003);
        } else if (t instanceof IOException) {
            log.error("IOException when trying to communicate with Wookie Server. Message: " + e.getMessage());
            return new QException(QExceptionCode.E7004);
        } else {
            return new QException(QExceptionCode.E7005, new String[]{e.getMessage()});
        }
    }

    /**
     * Read only when init creates a connector for a protocol, so that connector keeps the locale
     * it was created with.
     */
    protected abstract String getLocale() throws QException;

    /**
     * Get the local server port used to build the default Wookie URL.
     */
    protected abstract String getPort() throws QException;

    /**
     * Get a URL overriding the URL of the Wookie server. When blank, the local
     * default URL is used instead.
     */
    protected abstract String getWookieOverrideUrl();

    /**
     * Removes every '+' from the Base64 digest, for example "ab+c/d=" becomes "abc/d="; '/' and
     * '=' are left in place.
     */
    protected String cleanHash(String myHash) {
        return myHash.replaceAll("\\+", "");
    }

    @Override
    public void uploadFile(String fileName, byte[] data) throws QException {
        // Validation runs before init, so a rejected file never reaches the connector.
        WidgetValidator.validateWidget(fileName, data);
        init();
        try {
            getWookieService().uploadWidget(fileName, data);
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    /**
     * Returns the key set of the connector's service map, which holds the service codes that
     * syncWookieServices compares against.
     */
    public Collection<Integer> getAllServices() throws QException {
        init();
        HashMap<Integer, List<Widget>> services;
        try {
            services = getWookieService().getServices();
            return services.keySet();
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public List<WidgetAdapter> getAvailableWidgets(String deviceType) throws QException {
        init();
        HashMap<String, Widget> availableWidgets;
        try {
            availableWidgets = getWookieService().getAvailableWidgets(deviceType);

            List<WidgetAdapter> list = new ArrayList<WidgetAdapter>();
            for (Widget w : availableWidgets.values()) {
                // A missing icon becomes an empty string rather than null.
                WidgetAdapter widgetAdapter = new WidgetAdapter(w.getIdentifier(), w.getTitle(), w.getDescription(), (w.getIcon() != null ? w.getIcon().toString() : ""), w.getStandalone(), w.getWidth(), w.getHeight(), w.getVersion());
                for (WidgetAttribute wa : w.getAttributes()) {
                    widgetAdapter.getAttributes().add(wa);
                }
                // The widget's categories become the adapter's service codes, which
                // transformToWidgetMapping later copies into the DTO devices.
                widgetAdapter.getWidgetServices().addAll(w.getWidgetCategories());
                list.add(widgetAdapter);
            }
            return list;
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public List<WidgetMappingDTO> getWidgetMappings() throws QException {
        // Passes a null device type to the connector.
        List<WidgetAdapter> widgets = getAvailableWidgets(null);
        List<WidgetMappingDTO> mappings = transformToWidgetMappingDto(widgets);

        return mappings;
    }

    /**
     * Produces one DTO per adapter in the same order; an empty list gives an empty list.
     */
    protected List<WidgetMappingDTO> transformToWidgetMappingDto(List<WidgetAdapter> widgets) {
        List<WidgetMappingDTO> widgetMappings = new ArrayList<WidgetMappingDTO>();
        for (WidgetAdapter widgetItem : widgets) {
            WidgetMappingDTO widgetMappingItem = transformToWidgetMapping(widgetItem);
            widgetMappings.add(widgetMappingItem);
        }

        return widgetMappings;
    }

    private WidgetMappingDTO transformToWidgetMapping(WidgetAdapter widget) {
        WidgetMappingDTO widgetMapping = new WidgetMappingDTO();
        widgetMapping.setIdentifier(widget.getIdentifier());
        widgetMapping.setDevices(widget.getWidgetServices());

        return widgetMapping;
    }

    @Override
    public WidgetInstanceAdapter getWidgetInstance(String widgetId, Long applicationId, String componentId, String locale, Boolean isPreview) throws QException {

        init();
        WookieConnectorService wookieService = getWookieService();

        try {
            // Checks that the widget exists first. Any failure is logged and null is returned
            // instead of an exception, so callers must handle a null adapter.
            try {
                wookieService.getWidget(widgetId);
            } catch (Exception e) {
                log.warn("A widget identified by " + widgetId + " was requested, but not found on the Wookie server. This is probably "
                        + "due to the SurfaceApplication ID [" + applicationId + "] referencing a deleted widget. Error: " + e.getMessage());
                return null;
            }
            WidgetInstanceAdapter adapter;
            // setCurrentUser and setSharedDataKey change the shared connector, so without this
            // lock two requests could create an instance under the other's user or key. For
            // example, applicationId 42 and componentId "btn" give the user "42_btn" and the
            // shared data key "42".
            synchronized (wookieLock) {
                String componentIdentifier = getComponentIdentifier(applicationId, componentId);
                wookieService.setCurrentUser(new User(componentIdentifier, componentIdentifier));

                wookieService.getConnection().setSharedDataKey("" + applicationId);

                // A null locale defaults to "en" before the instance is fetched or created.
                if (locale == null) {
                    locale = "en";
                }

                WidgetInstance wi = wookieService.getOrCreateInstance(widgetId, locale);
                // The URL is rewritten before enrichWithAttributes sees the instance.
                wi.setUrl(rewriteUrl(wi.getUrl()));
                adapter = enrichWithAttributes(wi, widgetId, applicationId, componentId, isPreview);
            }
            return adapter;
        } catch (Exception e) {
            throw handleWookieConnectorException(e);
        }
    }

    /**
     * Builds an identifier for a UserInterface component from the application
     * id and the component id.
     *
     * @param applicationId
     * @param componentId
     * @return the combined identifier
     */
    private String getComponentIdentifier(Long applicationId, String componentId) {
        // Plain string concatenation, so a null applicationId gives "null_btn".
        return applicationId + "_" + componentId;
    }

    /**
     * Rewrites the widget URL, using the current HTTP request when available
     * and the JIQL parameters otherwise.
     *
     * @param widgetUrl in its original state
     * @return the rewritten URL
     */
    private String rewriteUrl(String widgetUrl) {

        // When getHttpServletRequest returns null because no DWR web context exists, the
        // JIQL-based rewrite is used instead.
        HttpServletRequest httpServletRequest = getHttpServletRequest();

        if (httpServletRequest != null) {
            return rewriteUrlUsingHttpServletRequest(widgetUrl, httpServletRequest);
        }

        return rewriteUrlUsingJiqlParameters(widgetUrl);
    }

    protected HttpServletRequest getHttpServletRequest() {
        WebContext webContext = WebContextFactory.get();

        if (webContext == null) {
            return null;
        }

        return webContext.getHttpServletRequest();
    }

    protected abstract String rewriteUrlUsingHttpServletRequest(String widgetUrl, HttpServletRequest httpServletRequest);

    protected abstract String rewriteUrlUsingJiqlParameters(String widgetUrl);

    @Override
    public boolean ping() throws QException {
        // Builds a fresh connector with a null locale, bypassing init and the wookieServices map,
        // so ping works before any init.
        WookieConnectorService localWookieService = new WookieConnectorService(getWookieInternalUrl(), null);

        return localWookieService.ping(getWookieInternalUrl());
    }

    @Override
    public String saveApiKey() throws QException {
        // The plaintext is the current time in milliseconds, a 256-bit random number in hex, and
        // SALT. It is hashed with a SHA digest, Base64-encoded, and then has every '+' removed.
        String myHash = generateEncryption("" + System.currentTimeMillis() + new BigInteger(256, new SecureRandom()).toString(16) + SALT);
        myHash = cleanHash(myHash);
        WookieConnectorService ws = new WookieConnectorService(getWookieInternalUrl(), "en");
        try {
            // The key is returned only after the connector has stored it; a failure is thrown as a
            // QException.
            ws.saveApiKey(myHash, API_KEY_DUMMY_EMAIL);
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
        return myHash;
    }

    @Override
    public WidgetAdapter getWidgetWithServices(String identifier) throws QException {
        WidgetAdapter wa;
        init();
        try {
            HashMap<String, Widget> availableWidgets = getWookieService().getAvailableWidgets(null);
            Widget w = availableWidgets.get(identifier);
            // E7006 is a QException, so the WookieConnectorException catch below does not
            // intercept it.
            if (w == null) {
                throw new QException(QExceptionCode.E7006, new String[]{identifier});
            }
            wa = new WidgetAdapter(w.getIdentifier(), w.getTitle(), w.getDescription(),
                    (w.getIcon() != null ? w.getIcon().toString() : ""), w.getStandalone(), w.getWidth(), w.getHeight(), w.getVersion());
            HashMap<Integer, List<Widget>> services = getWookieService().getServices();

            Iterator<Map.Entry<Integer, List<Widget>>> iterator = services.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<Widget>> entry = iterator.next();
                // The break stops at the first match in each service, so each service code is
                // added at most once.
                for (Widget wi : entry.getValue()) {

                    if (wi.getIdentifier().equals(identifier)) {
                        wa.getWidgetServices().add(entry.getKey());
                        break;
                    }

                }
            }
            return wa;
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public void syncWookieServices(Collection<Integer> deviceTypeCodes) throws QException {
        // getAllServices performs init. Deletions run before additions: existing {1,2} and
        // requested {2,3} delete 1 and then create 3.
        Collection<Integer> allServices = getAllServices();

        List<Integer> toDelete = new ArrayList<Integer>();
        List<Integer> toAdd = new ArrayList<Integer>();
        for (Integer deviceCode : deviceTypeCodes) {
            if (!allServices.contains(deviceCode)) {
                toAdd.add(deviceCode);
            }
        }
        for (Integer service : allServices) {
            if (!deviceTypeCodes.contains(service)) {
                toDelete.add(service);
            }
        }

        try {
            for (Integer deleteMe : toDelete) {
                getWookieService().deleteService(deleteMe);
            }

            for (Integer addMe : toAdd) {
                getWookieService().createService(addMe);
            }
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    @Override
    public List<WhiteListAdapter> getWhiteList() throws QException {
        init();
        try {
            return getWookieService().getWhiteList();
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    /**
     * Entries are compared by URL but deleted by id. For example, existing entries (id 5, "a") and
     * (id 6, "b") with a requested ["b","c"] delete id 5 and then create "c".
     */
    private void syncWookieWhiteList(Collection<String> whiteList) throws QException {
        Collection<WhiteListAdapter> whiteListAdapters = getWhiteList();
        List<String> allWhiteListEntries = toStringList(whiteListAdapters);

        List<Integer> toDelete = new ArrayList<Integer>();
        List<String> toAdd = new ArrayList<String>();
        for (String whiteListEntry : whiteList) {
            if (!allWhiteListEntries.contains(whiteListEntry)) {
                toAdd.add(whiteListEntry);
            }
        }
        for (WhiteListAdapter whiteListEntry : whiteListAdapters) {
            if (!whiteList.contains(whiteListEntry.getUrl())) {
                toDelete.add(whiteListEntry.getId());
            }
        }

        try {
            for (Integer deleteMe : toDelete) {
                getWookieService().deleteWhiteListEntry(deleteMe);
            }
            for (String addMe : toAdd) {
                getWookieService().createWhiteListEntry(addMe);
            }
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    /**
     * Keeps the adapters' order, one URL per adapter.
     */
    private List<String> toStringList(Collection<WhiteListAdapter> whiteListAdapters) {
        List<String> coll = new ArrayList<String>();
        for (WhiteListAdapter wla : whiteListAdapters) {
            coll.add(wla.getUrl());
        }
        return coll;
    }

    /**
     * Hashes the UTF-8 bytes of plaintext with the "SHA" MessageDigest and returns the Base64
     * text. A missing algorithm maps to E7010 and an encoding failure to E7009.
     */
    protected String generateEncryption(String plaintext) throws QException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new QException(QExceptionCode.E7010, new String[]{e.getMessage()});
        }

        try {
            md.update(plaintext.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new QException(QExceptionCode.E7009, new String[]{e.getMessage()});
        }
        byte raw[] = md.digest();
        return new String(new Base64().encode(raw));
    }

    @Override
    public void setWhiteList(List<String> whiteList) throws QException {
        // Replaces the whole server white list with the given entries.
        syncWookieWhiteList(whiteList);
    }

    @Override
    public WidgetAdapter getWidget(String widgetIdentifier) throws QException {
        init();
        try {
            Widget w = getWookieService().getWidget(widgetIdentifier);
            // As in getAvailableWidgets, a null icon becomes an empty string.
            return new WidgetAdapter(w.getIdentifier(), w.getTitle(), w.getDescription(),
                    (w.getIcon() != null ? w.getIcon().toString() : ""), w.getStandalone(), w.getWidth(), w.getHeight(), w.getVersion());
        } catch (WookieConnectorException e) {
            throw handleWookieConnectorException(e);
        }
    }

    /**
     * Called while wookieLock is held, after the instance URL has been rewritten.
     */
    protected abstract WidgetInstanceAdapter enrichWithAttributes(WidgetInstance wi, String widgetId, Long applicationId,
                                                                  String componentId, Boolean isPreview) throws QException;

    protected static final String WOOKIE_OVERRIDE_BASE_URL = "wookie.base.url";
    /**
     * One connector per URL protocol, filled in only by init.
     */
    protected Map<String, WookieConnectorService> wookieServices = new HashMap<String, WookieConnectorService>();

    /**
     * A lock for serialising access to wookie.
     */
    private final Object wookieLock = new Object();
    protected String ipAddress = null;

    /**
     * Returns the connector service for the protocol of the internal Wookie URL.
     */
    public WookieConnectorService getWookieService() throws QException {
        String protocol = httpRequestUtil.getProtocolFromUrl(getWookieInternalUrl());
        return wookieServices.get(protocol);
    }

    private WookieConnectorService getWookieService(String protocol) throws QException {

        // A null protocol falls back to deriving it from the internal URL.
        if (protocol == null) {
            return getWookieService();
        }

        return wookieServices.get(protocol);
    }

    /**
     * Creates a connector only when none exists for the protocol, so later calls reuse the first
     * one, along with its URL and locale.
     */
    public void init() throws QException {
        String wookieUrl = getWookieInternalUrl();
        String protocol = httpRequestUtil.getProtocolFromUrl(wookieUrl);
        if (getWookieService(protocol) != null) {
            return;
        }
        log.debug("Initializing widget service for protocol : {}, url : {}", protocol, wookieUrl);
        WookieConnectorService wookieService = new WookieConnectorService(wookieUrl, getLocale());
        wookieServices.put(protocol, wookieService);
    }

    protected String getWookieInternalUrl() throws QException {
        String url = getWookieOverrideUrl();
        if (StringUtils.isBlank(url)) { // if nothing set, or set but blank
            url = getDefaultWookieUrl();
        }
        // Trailing slashes are stripped so that appending "/wookie" never produces a double slash.
        url = StringUtils.stripEnd(url, "/");
        return url + "/wookie";
    }

    protected String getDefaultWookieUrl() throws QException {
        return "http://127.0.0.1:" + getPort();
    }
}
