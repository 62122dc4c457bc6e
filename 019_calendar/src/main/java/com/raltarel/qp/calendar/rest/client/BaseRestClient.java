/*
 * Abstract Jersey client that authenticates with HTTP Basic against a ping endpoint, keeps the
 * resulting session cookie through subclass hooks, and then sends JSON requests that carry that
 * cookie. The fields client, filter and credentials must be set before any request, because every
 * path reads them without a null check. get, post, put and delete prefix the rest path and all go
 * through the four-argument execute. That method re-authenticates once when it gets a 401.
 */
package com.raltarel.qp.calendar.rest.client;

import com.raltarel.qp.calendar.rest.dto.SyncCredentials;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRestClient {
	
	private static final Logger log = LoggerFactory.getLogger(BaseRestClient.class);
	
	protected boolean isInitialized = false;
	protected Client client;
	protected HTTPBasicAuthFilter filter;
	protected SyncCredentials credentials;
	protected String baseUrl;

	public boolean isInitialized() {
		return isInitialized;
	}
	
	protected String getRestPath() {
		if(baseUrl != null) {
			return baseUrl;
		} else {
			String url = getProtocol() + "://" + getIp() + ":" + getPort() + "/" + getBasePath();
			log.warn("Could not read Orchestra Appointment Connector base URL from Settings, defaulting to: {}", url);
			return url;
		}
	}

	protected String getProtocol() {
		return System.getProperty("central.http.protocol", "http");
	}

	protected String getIp() {
		return "127.0.0.1";
	}

	protected String getPort() {
		return System.getProperty("central.runtime.port", "8080");
	}

	protected String getBasePath() {
        return "qsystem/rest/appointment";
    }
	
	/**
	 * Removes the basic-auth filter before adding it, so it is never registered twice. The GET to
	 * /ping proves the credentials are accepted; either caught exception returns false and stores
	 * no cookie.
	 */
	protected boolean connectAndStoreSSOCookie() {
		if (client.isFilterPreset(filter)) {
			client.removeFilter(filter);
		}
		client.addFilter(filter);
		WebResource resource;
		try {
			resource = client.resource(getRestPath() + "/ping");
			resource.method("GET");
		} catch (UniformInterfaceException e) {
			log.error(
					"Could not establish connection to Orchestra: {}. Is Orchestra up and running and has a user set up that maps the calendar user specified in Calendar Admin / System Administration?",
					e.getMessage());
			return false;
		} catch (ClientHandlerException e) {
			return false;
		}
		// The cookie headers come from a separate HEAD request on the same ping resource, sent
		// while the auth filter is still attached. Only after that is the filter removed, so later
		// requests rely on the cookie alone.
		storeCookie(user(), resource.head().getHeaders());
		client.removeFilter(filter);
		return true;
	}
	
	private <T> T execute(String method, String path) {
		return execute(method, path, null, null);
	}
	
	private <T> T execute(String method, String path, GenericType<T> genericType) {
		return execute(method, path, null, genericType);
	};
	
	protected <T> T get(final String path, final GenericType<T> genericType) {
		return execute("GET", getRestPath() + path, genericType);
	}
	
	protected <T> T post(final String path, final Serializable entity, final GenericType<T> genericType) {
		return execute("POST", getRestPath() + path, entity, genericType);
	}
	
	protected <T> T put(final String path, final Serializable entity, final GenericType<T> genericType) {
		return execute("PUT", getRestPath() + path, entity, genericType);
	}
	
	protected void delete(String path) {
		execute("DELETE", getRestPath() + path);
	}
	
	/**
	 * Attaches the user's stored cookie and requests JSON; a body is added only for non-null
	 * entities. On UniformInterfaceException, a PUT with status 204 counts as an empty success and
	 * returns null. Any status other than 204-on-PUT or 401 also returns null. A
	 * ClientHandlerException on the first attempt is not caught here.
	 */
	private <T> T execute(String method, String path, Serializable entity, GenericType<T> genericType) {
		WebResource.Builder resource = client.resource(path)
				.cookie(getCookie(user()))
				.accept(MediaType.APPLICATION_JSON_TYPE);
		if(entity != null) {
			resource = resource.entity(entity, MediaType.APPLICATION_JSON_TYPE);
		}

		try {
			return executeRequest(method, genericType, resource);
		} catch (UniformInterfaceException e) {
			// A 401 means the cookie is no longer accepted, which leads to one login and one
			// retry; a second failure is wrapped in RuntimeException.
			if("PUT".equals(method) && e.getResponse().getStatus() == 204) {
				return null;
			} else if(e.getResponse().getStatus() == 401) {
				// Session expired: re-authenticate and retry once
				connectAndStoreSSOCookie();
				// The builder is rebuilt instead of reused, so getCookie is read again and picks
				// up the cookie just stored by the login.
				resource = client.resource(path)
						.cookie(getCookie(user()))
						.accept(MediaType.APPLICATION_JSON_TYPE);
				if(entity != null) {
					resource = resource.entity(entity, MediaType.APPLICATION_JSON_TYPE);
				}
				try {
					return executeRequest(method, genericType, resource);
				} catch (UniformInterfaceException e1) {
					if("PUT".equals(method) && e1.getResponse().getStatus() == 204) {
						return null;
					} else {
						throw new RuntimeException(e1);
					}
				} catch (ClientHandlerException e1) {
					throw new RuntimeException(e1);
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * With no GenericType the response body is ignored and null is returned, which is how delete
	 * uses it.
	 */
	private <T> T executeRequest(final String method, final GenericType<T> genericType, WebResource.Builder resource) {
		if (genericType != null) {
			return resource.method(method, genericType);
		}
		resource.method(method);
		return null;
	}
	
	protected String user() {
		return credentials.getUsername();
	}
	
	/**
	 * Builds a query fragment, skipping duplicate ids and keeping first-seen order: ids [3, 5, 3]
	 * with name "id" give "id=3&id=5", and a null or empty list gives "". The counter i counts
	 * only appended ids, so "&" goes between entries and never before the first.
	 */
	protected String parseList(List<Long> ids, final String paramName) {
		Set<Long> usedIds = new HashSet<Long>();
		if(ids == null || ids.size() == 0) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		{
			int i = 0;
			for (Long n : ids) {
				if(!usedIds.contains(n)) {
					if(i != 0) {
						sb.append("&");
					}
					sb.append(paramName);
					sb.append("=");
					sb.append(n);
					i++;
					usedIds.add(n);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * storeCookie receives the HEAD response headers after login; getCookie must return the cookie
	 * that execute attaches to every request for that user.
	 */
	protected abstract void storeCookie(final String user, final MultivaluedMap<String, String> headers);
	protected abstract Cookie getCookie(final String user);
	
}
