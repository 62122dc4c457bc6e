/*
 * Serves widget data for a local or central agent on top of BaseWidgetServiceBean, resolving the
 * locale, HTTP port, base URL override and URL rewriting from session, system parameters and
 * properties. Widget lookups go to the Wookie service, obtained lazily through init(), and stored
 * surface application attributes then override or add attribute values. Every save, delete,
 * whitelist and data-download operation always throws QException E1010, and isImageUsedByWidget
 * always returns false. The DAO, surface application manager and parameter cache arrive through
 * setters and must be set before getLocale, getPort or enrichWithAttributes run.
 */
package com.raltarel.qp.jiql.core.widget;

import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.widget.BaseWidgetServiceBean;
import com.raltarel.qp.core.widget.connector.Widget;
import com.raltarel.qp.core.widget.connector.WidgetAttribute;
import com.raltarel.qp.core.widget.connector.WidgetInstance;
import com.raltarel.qp.core.widget.connector.WookieConnectorException;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.surface.SurfaceApplicationManager;
import com.raltarel.qp.jiql.core.surface.domain.JiqlSurfaceApplicationJpa;
import com.raltarel.qp.jiql.core.surface.domain.JiqlWidgetAttributeJpa;
import com.raltarel.qp.jiql.core.surface.domain.SurfaceDao;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.jiql.core.util.WidgetUrlRewriter;

import java.util.List;
import java.util.Locale;

import javax.persistence.NoResultException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JIQLWidgetManagerBean extends BaseWidgetServiceBean {
	/**
	 * Port that getPort returns on the central agent when the parameter
	 * "agent.runtime.central.http.port" is null or blank.
	 */
	private static final String CENTRAL_DEFAULT_HTTP_PORT = "8080";

	private static final Logger log = LoggerFactory.getLogger(JIQLWidgetManagerBean.class);

	private SurfaceDao surfaceDao;

	private SurfaceApplicationManager surfaceApplicationManager;

	private SystemParameterCache systemParameterCache;

	public JIQLWidgetManagerBean() {
		super();
	}

	public void setSurfaceDao(SurfaceDao surfaceDao) {
		this.surfaceDao = surfaceDao;
	}

	@Override
	public String getLocale() {

		// Resolution order: the session user's locale, then the system parameter, then the JVM
		// default; each step runs only when the one before gave nothing.
		String locale = null;
		try {
			locale = SecurityUtil.getLocale();

		} catch (Exception e) {
			// Only the message is logged; the exception is swallowed so the system parameter
			// fallback below still runs.
			log.error("Failed to retrieve locale from user session, falling back on system default locale. Error: {}",
					e.getMessage());
		}

		// An empty string counts the same as null, so a blank session locale also falls back.
		if (locale == null || locale.isEmpty()) {

			// Fall-back on system locale if the user locale can't be found
			try {
				locale = systemParameterCache.getSystemParameterValue("general.system.locale");
			} catch (QException qe) {
				log.error("Couldn't find general parameter 'general.system.locale'. " + "Will default to Java system default locale: '" + Locale.getDefault() + "'");
				// Locale.toString yields the language_COUNTRY form, e.g. "en_US".
				locale = Locale.getDefault().toString();
			}
		}

		return locale;
	}

	@Override
	public void saveWidgetServiceMapping(String currentWidgetId, List<Integer> allowedSurfaceTypeDeviceCodes) throws QException {
		// Always throws E1010, like every other mutating override in this class.
		throw new QException(QExceptionCode.E1010);
	}

	@Override
	public void deleteWidget(String guid) throws QException {
		throw new QException(QExceptionCode.E1010);
	}

	@Override
	public void deleteWidgetAttributes(String guid, Integer applicationId, String componentId) throws QException {
		throw new QException(QExceptionCode.E1010);
	}

	public void deleteWhiteListEntry(Integer whiteListEntryId) throws QException {
		throw new QException(QExceptionCode.E1010);
	}

	public void createWhiteListEntry(String url) throws QException {
		throw new QException(QExceptionCode.E1010);
	}

	public boolean isImageUsedByWidget(String path) throws QException {
		// Returns false regardless of the path.
		return false;
	}

	/**
	 * Will return the central port if it is central. Otherwise it will return the local port.
	 *
	 * @return The JIQL port.
	 * @throws QException
	 *             In case there is a problem
	 */
	public String getPort() throws QException {
		String jiqlId = PropertiesUtil.getAgentId();
		// Plain equals on the literal, so a null or differently cased agent id takes the
		// non-central branch.
		boolean isCentral = "central".equals(jiqlId);
		if (!isCentral) {
			// Not central, we are only interested in the local HTTP port.
			return PropertiesUtil.getProperty("agent.http.port");
		} else {
			// Central running so lets try to fetch the HTTP port
			String centralHttpPort = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.port");

			// The trim makes a whitespace-only value such as "  " fall back to 8080 as well.
			if (centralHttpPort != null && centralHttpPort.trim().length() > 0) {
				return centralHttpPort;
			} else {
				return CENTRAL_DEFAULT_HTTP_PORT;
			}
		}
	}

	@Override
	protected String getWookieOverrideUrl() {
		// The null default makes a missing property come back as null.
		return PropertiesUtil.getProperty("wookie.base.url", null);
	}

	/**
	 * Builds the instance adapter and adds the stored attributes that match the widget and component.
	 */
	@Override
	protected WidgetInstanceAdapter enrichWithAttributes(WidgetInstance wi, String widgetId, Long applicationId, String componentId, Boolean isPreview) throws QException {
		// Copies url, id, title, height, width and standalone from the instance; attributes are
		// added to the adapter's own list below.
		WidgetInstanceAdapter wia = new WidgetInstanceAdapter(wi.getUrl(), wi.getId(), wi.getTitle(), wi.getHeight(), wi.getWidth(), wi.getStandalone());

		JiqlSurfaceApplicationJpa sa;

		// A preview reads the surface application from central, while a live view uses the local
		// DAO by int id.
		if (isPreview) {
			sa = surfaceApplicationManager.getSurfaceApplicationFromCentral(applicationId);

		} else {

			sa = (JiqlSurfaceApplicationJpa) surfaceDao.findById(applicationId.intValue());
		}

		List<JiqlWidgetAttributeJpa> widgetAttributes = sa.getWidgetAttributes();
		for (JiqlWidgetAttributeJpa twa : widgetAttributes) {
			// Both the widget identifier and the component id must match, so an attribute for the
			// right widget but another component is skipped.
			if (twa.getWidgetIdentifier().equals(widgetId) && twa.getWidgetComponentId().equals(componentId)) {
				wia.getAttributes().add(
						new WidgetAttribute(twa.getKey(), twa.getType(), twa.getName(), twa.getDescription(),
								twa.getValue(), null));
			}
		}
		return wia;

	}

	/**
	 * Returns a Widget if it is found. If not found, returns null.
	 */
	@Override
	public WidgetAdapter getWidgetWithProperties(String guid, Integer applicationId, String componentId) throws QException {
		// resultList stays null when applicationId is null or the lookup throws NoResultException,
		// and the widget's own attribute values are then returned unchanged.
		JiqlSurfaceApplicationJpa sa = null;

		List<JiqlWidgetAttributeJpa> resultList = null;
		try {
			if (applicationId != null) {
				sa = (JiqlSurfaceApplicationJpa) surfaceDao.findById(applicationId.intValue());
				resultList = sa.getWidgetAttributes();
			}
		} catch (NoResultException nre) {
			// Ignoring... this can be ignored since it still yields a valid instance
		}

		// Lazily initialises the Wookie connection the first time it is needed.
		if (getWookieService() == null) {
			init();
		}

		try {
			Widget widget = getWookieService().getWidget(guid);
			if(widget == null) {
				log.warn("A widget identified by " + guid +
                        " was requested, but not found on the Wookie server. " +
						"This is probably due to the SurfaceApplication ID [" + applicationId + "] referencing a deleted widget.");
				return null;
			}

			WidgetAdapter wa = new WidgetAdapter(widget);
			// For each stored attribute, the first widget attribute with the same key takes its
			// value; the break stops after that one, and stored keys the widget lacks are ignored.
			// Unlike enrichWithAttributes, no widget or component filter is applied.
			if (resultList != null) {
				for (JiqlWidgetAttributeJpa twa : resultList) {
					for (WidgetAttribute wattr : wa.getAttributes()) {
						if (twa.getKey().equals(wattr.getKey())) {
							wattr.setValue(twa.getValue());
							break;
						}
					}
				}
			}

			return wa;
		} catch (WookieConnectorException e) {
			// The base class turns the connector failure into the QException that is thrown.
			throw handleWookieConnectorException(e);
		}
	}

	@Override
	protected String rewriteUrlUsingHttpServletRequest(String widgetUrl, HttpServletRequest httpServletRequest) {
		return WidgetUrlRewriter.rewriteUsingHttpServletRequest(widgetUrl, httpServletRequest);
	}

	@Override
	protected String rewriteUrlUsingJiqlParameters(String widgetUrl) {
		// Uses the agent's own IP address and local HTTP port, not the central port from getPort.
		return WidgetUrlRewriter.rewriteUsingUrlParameters(widgetUrl, PropertiesUtil.getProperty("agent.ipAddress"), PropertiesUtil.getProperty("agent.http.port"));
	}

	/**
	 * Inject - used by the spring container.
	 */
	public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
		this.surfaceApplicationManager = surfaceApplicationManager;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}

    @Override
    public byte[] getWidgetData(String downloadUrl) throws QException {
        // Always throws E1010.
        throw new QException(QExceptionCode.E1010);
    }
}
