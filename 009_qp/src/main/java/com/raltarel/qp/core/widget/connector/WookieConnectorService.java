/*
 * Talks to a widget server over HTTP and turns its XML replies into Widget, WidgetInstance and
 * WhiteListAdapter objects. Every request passes through send, which builds the address from the
 * connection's base URL, writes any body, rejects status 400 and above and returns the raw reply;
 * get adds parsing into a DOM document. Form parameters are built with param and encode, so values
 * are always UTF-8 URL-encoded. Calls about instances and participants read the current user,
 * which must be set first.
 */
package com.raltarel.qp.core.widget.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * REST client of the Wookie widget server (widgets, widget instances, services, white list and
 * API keys). Every failure is thrown as a WookieConnectorException whose cause is the original
 * IOException, SAXException or ParserConfigurationException.
 */
public class WookieConnectorService {

	/** The API key a Wookie server is installed with. */
	private static final String DEFAULT_API_KEY = "TEST";
	/**
	 * Sent as shareddatakey until setSharedDataKey changes it on the connection.
	 */
	private static final String DEFAULT_SHARED_DATA_KEY = "default";
	private static final String UTF_8 = "UTF-8";

	private final WookieServerConnection connection;
	private final String locale;
	/**
	 * Must be set before getOrCreateInstance, since instanceParams and addParticipant read its
	 * login and screen names; null there ends in a NullPointerException.
	 */
	private User currentUser;

	public WookieConnectorService(String url, String locale) {
		// The connection always starts with the default keys; only its shared data key can change
		// later.
		this.connection = new WookieServerConnection(url, DEFAULT_API_KEY, DEFAULT_SHARED_DATA_KEY);
		this.locale = locale;
	}

	public WookieServerConnection getConnection() {
		return connection;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * True when the server answers the widget list with HTTP 200.
	 */
	public boolean ping(String url) {
		// Uses the url argument, not the connection's base URL, and reports any I/O failure,
		// including a refused connection, as false.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "/widgets").openConnection();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Widgets by identifier; with a service name only the widgets of that service.
	 */
	public HashMap<String, Widget> getAvailableWidgets(String service) throws WookieConnectorException {
		HashMap<String, Widget> widgets = new HashMap<String, Widget>();
		// A null service returns every widget the server holds.
		if (service == null) {
			addWidgets(widgets, get("/widgets?all=true").getDocumentElement());
		} else {
			for (Map.Entry<Integer, List<Widget>> entry : getServices().entrySet()) {
				// The service is matched as text against the integer key: "12" matches 12, but
				// "012" or " 12" do not.
				if (String.valueOf(entry.getKey()).equals(service)) {
					for (Widget widget : entry.getValue()) {
						// A widget listed under a matching service more than once is kept once, by
						// identifier.
						widgets.put(widget.getIdentifier(), widget);
					}
				}
			}
		}
		return widgets;
	}

	public Widget getWidget(String identifier) throws WookieConnectorException {
		// Downloads the whole widget list on every call.
		Widget widget = getAvailableWidgets(null).get(identifier);
		if (widget == null) {
			throw new WookieConnectorException("No widget " + identifier, null);
		}
		return widget;
	}

	/**
	 * Widgets of each service; services are named by device type code.
	 */
	public HashMap<Integer, List<Widget>> getServices() throws WookieConnectorException {
		HashMap<Integer, List<Widget>> services = new HashMap<Integer, List<Widget>>();
		// getElementsByTagName searches all descendants, so service elements anywhere in the reply
		// are found.
		NodeList nodes = get("/services?includeWidgets=true").getElementsByTagName("service");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element service = (Element) nodes.item(i);
			HashMap<String, Widget> widgets = new HashMap<String, Widget>();
			addWidgets(widgets, service);
			// The service name must be an integer, or Integer.valueOf throws an unwrapped
			// NumberFormatException; two services with the same name leave only the later one.
			services.put(Integer.valueOf(service.getAttribute("name")), new ArrayList<Widget>(widgets.values()));
		}
		return services;
	}

	public void createService(Integer service) throws WookieConnectorException {
		send("POST", "/services/" + service, null, null);
	}

	public void deleteService(Integer service) throws WookieConnectorException {
		send("DELETE", "/services/" + service, null, null);
	}

	/**
	 * Makes the given services the ones the widget belongs to.
	 */
	public void updateWidgetServiceMapping(String identifier, List<Integer> services) throws WookieConnectorException {
		// For identifier "w1" and services [3, 7] the body becomes
		// "widgetid=w1&service=3&service=7"; an empty list sends only the widgetid.
		StringBuilder params = new StringBuilder(param("widgetid", identifier));
		for (Integer service : services) {
			params.append('&').append(param("service", String.valueOf(service)));
		}
		send("PUT", "/widgetservices", params.toString(), null);
	}

	public void uploadWidget(String fileName, byte[] data) throws WookieConnectorException {
		// The current time makes the boundary unlikely to appear inside the uploaded bytes.
		String boundary = "----wookie" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/widget\r\n\r\n").getBytes(UTF_8));
			// The file bytes go in unchanged, between the part headers and the closing boundary.
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream only declares IOException; getBytes can throw
			// UnsupportedEncodingException, which is one.
			throw new WookieConnectorException(e.getMessage(), e);
		}
		// The boundary in the header must equal the one written into the body, or the server
		// cannot split the parts.
		send("POST", "/widgets", body.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}

	public void deleteWidget(String identifier) throws WookieConnectorException {
		// Encoded because identifiers can hold characters such as slashes or colons that would
		// otherwise change the path.
		send("DELETE", "/widgets/" + encode(identifier), null, null);
	}

	/**
	 * The instance of the widget for the current user and the connection's shared data key,
	 * created by the server if it does not exist yet.
	 */
	public WidgetInstance getOrCreateInstance(String widgetId, String instanceLocale) throws WookieConnectorException {
		// A null instanceLocale falls back to the service's own locale.
		String params = instanceParams(widgetId) + "&" + param("locale", instanceLocale != null ? instanceLocale : locale);
		Element data = parse(send("POST", "/widgetinstances", params, null)).getDocumentElement();
		// Each field is the text of the first matching element in the reply, or null when absent.
		WidgetInstance instance = new WidgetInstance(text(data, "url"), text(data, "identifier"), text(data, "title"),
				text(data, "height"), text(data, "width"), text(data, "standalone"));
		// Runs on every call, so the current user is registered as participant even when the
		// instance already existed.
		addParticipant(widgetId);
		return instance;
	}

	private void addParticipant(String widgetId) throws WookieConnectorException {
		send("POST", "/participants", instanceParams(widgetId) + "&" + param("participant_id", currentUser.getLoginName())
				+ "&" + param("participant_display_name", currentUser.getScreenName()), null);
	}

	public List<WhiteListAdapter> getWhiteList() throws WookieConnectorException {
		List<WhiteListAdapter> list = new ArrayList<WhiteListAdapter>();
		NodeList entries = get("/whitelist").getElementsByTagName("entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			WhiteListAdapter adapter = new WhiteListAdapter();
			// The id attribute must be an integer, or Integer.valueOf throws an unwrapped
			// NumberFormatException.
			adapter.setId(Integer.valueOf(entry.getAttribute("id")));
			adapter.setUrl(entry.getAttribute("url"));
			list.add(adapter);
		}
		return list;
	}

	public void createWhiteListEntry(String url) throws WookieConnectorException {
		send("POST", "/whitelist", param("url", url), null);
	}

	public void deleteWhiteListEntry(Integer id) throws WookieConnectorException {
		send("DELETE", "/whitelist/" + id, null, null);
	}

	public void saveApiKey(String apiKey, String email) throws WookieConnectorException {
		send("POST", "/keys", param("apikey", apiKey) + "&" + param("email", email), null);
	}

	private String instanceParams(String widgetId) throws WookieConnectorException {
		// Yields "api_key=...&userid=...&shareddatakey=...&widgetid=..." with every value encoded;
		// the shared data key is read on each call, so a change on the connection applies to later
		// requests.
		return param("api_key", connection.getApiKey()) + "&" + param("userid", currentUser.getLoginName()) + "&"
				+ param("shareddatakey", connection.getSharedDataKey()) + "&" + param("widgetid", widgetId);
	}

	private void addWidgets(HashMap<String, Widget> widgets, Element parent) throws WookieConnectorException {
		// Searches all descendants, so for the full list the whole reply is scanned; a widget
		// element nested in another would be picked up too.
		NodeList nodes = parent.getElementsByTagName("widget");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String icon = text(e, "icon");
			Widget widget;
			try {
				// A "/" is appended to the base URL so a relative icon path resolves beneath its
				// last segment instead of replacing it; an absolute icon address is kept as it is.
				widget = new Widget(e.getAttribute("identifier"), text(e, "title"), text(e, "description"),
						icon == null || icon.isEmpty() ? null : new URL(new URL(connection.getURL() + "/"), icon),
						e.getAttribute("width"), e.getAttribute("height"), e.getAttribute("version"), e.getAttribute("standalone"));
			} catch (IOException ex) {
				throw new WookieConnectorException(ex.getMessage(), ex);
			}
			NodeList attributes = e.getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++) {
				Element a = (Element) attributes.item(j);
				// The resolved value is left null here.
				widget.getAttributes().add(new WidgetAttribute(a.getAttribute("key"), a.getAttribute("type"),
						a.getAttribute("name"), a.getAttribute("description"), a.getAttribute("value"), null));
			}
			NodeList categories = e.getElementsByTagName("category");
			for (int j = 0; j < categories.getLength(); j++) {
				// Category text is trimmed before parsing; non-numeric text throws an unwrapped
				// NumberFormatException.
				widget.getWidgetCategories().add(Integer.valueOf(categories.item(j).getTextContent().trim()));
			}
			// A later widget with the same identifier replaces an earlier one.
			widgets.put(widget.getIdentifier(), widget);
		}
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Takes the first matching descendant, at any depth; getTextContent joins the text of all
		// its children.
		Node node = nodes.getLength() > 0 ? nodes.item(0) : null;
		return node != null ? node.getTextContent() : null;
	}

	private Document get(String path) throws WookieConnectorException {
		return parse(send("GET", path, null, null));
	}

	private byte[] send(String method, String path, Object body, String contentType) throws WookieConnectorException {
		try {
			// A String body on GET or DELETE becomes the query string: send("GET", "/x", "a=1",
			// null) requests "/x?a=1" and writes no body.
			boolean query = body instanceof String && ("GET".equals(method) || "DELETE".equals(method));
			URL url = new URL(connection.getURL() + path + (query ? "?" + body : ""));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			// Only POST and PUT bodies, or byte bodies, are written to the request stream.
			if (body != null && !query) {
				// The body must be a String, a byte[] or null; any other type throws
				// ClassCastException.
				byte[] bytes = body instanceof String ? ((String) body).getBytes(UTF_8) : (byte[]) body;
				conn.setDoOutput(true);
				// Form encoding is the default, matching the bodies built with param.
				conn.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			// Sends the request if it has not gone out yet and waits for the status line.
			int status = conn.getResponseCode();
			// Every status from 400 up becomes an IOException, which the catch below wraps; lower
			// statuses go on to read the reply.
			if (status >= 400) {
				throw new IOException("Wookie server answered " + status + " to " + method + " " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at end of stream, which ends the loop; it returns 0 only for an
				// empty buffer, which this one is not.
				for (int n; (n = in.read(buffer)) > 0; ) {
					result.write(buffer, 0, n);
				}
				return result.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Also wraps failures while building the URL or opening the connection, since
			// MalformedURLException is an IOException.
			throw new WookieConnectorException(e.getMessage(), e);
		}
	}

	private static Document parse(byte[] xml) throws WookieConnectorException {
		try {
			// A new default factory on each call, so parsing is not namespace aware.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (ParserConfigurationException e) {
			throw new WookieConnectorException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new WookieConnectorException(e.getMessage(), e);
		} catch (IOException e) {
			throw new WookieConnectorException(e.getMessage(), e);
		}
	}

	private static String param(String name, String value) throws WookieConnectorException {
		// Only the value is encoded; the name is used as given, so names must already be safe in a
		// query: param("q", "x y&z") gives "q=x+y%26z".
		return name + "=" + encode(value);
	}

	private static String encode(String value) throws WookieConnectorException {
		try {
			// A null value is sent as an empty one instead of failing;
			// UnsupportedEncodingException is an IOException, hence the catch.
			return URLEncoder.encode(value != null ? value : "", UTF_8);
		} catch (IOException e) {
			throw new WookieConnectorException(e.getMessage(), e);
		}
	}
}
