/*
 * Starts the calendar back end's Spring web wiring without a servlet container. The constructor
 * binds a fresh H2 database and reads web.xml. It loads the context parameters, builds the Spring
 * listeners and filters, and initialises the context listeners on a proxy ServletContext. bean
 * reads the root context that those listeners stored in the context attributes. request wraps a
 * call in the request listeners and the filter chain, and close destroys the context and removes
 * the JNDI bindings.
 */
package com.raltarel.qp.testsupport;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.ehcache.CacheManager;

import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The calendar back end as its web.xml joins Spring: the context parameters, Spring's listeners (the root context,
 * the request scope) and Spring's filters around each request; Jersey and Shiro are left out, the test calls the
 * endpoint beans itself. java:/jdbc/qp_calendar is a fresh in-memory H2 database.
 */
public final class CalendarWebApp {

    /**
     * Filled from web.xml's context-param entries.
     */
    private final Map<String, String> contextParameters = new HashMap<String, String>();
    /**
     * Attributes the listeners store, including the root web application context that bean looks
     * up; every FilterConfig shares this map.
     */
    private final Map<String, Object> contextAttributes = new HashMap<String, Object>();
    /**
     * The maps are declared above, so they are set before this initialiser runs.
     */
    private final ServletContext servletContext = stand(ServletContext.class, contextAttributes, contextParameters);
    /**
     * Kept in web.xml order; every listener loop walks them in that same order.
     */
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private final List<Filter> filters = new ArrayList<Filter>();

    public CalendarWebApp(String database) throws Exception {
        // another test's context may leave the shared cache manager running; the back end shares the one it finds
        CacheManager.create().shutdown();
        JndiTestContext.bind("java:/jdbc/qp_calendar", JndiTestContext.h2(database));
        Document web = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("019_calendar/src/main/webapp/WEB-INF/web.xml"));
        NodeList params = web.getElementsByTagName("context-param");
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            // Only the first param-name and param-value of each entry count.
            contextParameters.put(text(param, "param-name"), text(param, "param-value"));
        }
        for (Object listener : springClasses(web, "listener-class")) {
            listeners.add((EventListener) listener);
            if (listener instanceof ServletContextListener) {
                ((ServletContextListener) listener).contextInitialized(new ServletContextEvent(servletContext));
            }
        }
        for (Object filter : springClasses(web, "filter-class")) {
            ((Filter) filter).init(stand(FilterConfig.class, contextAttributes, Collections.<String, String>emptyMap()));
            filters.add((Filter) filter);
        }
    }

    public <T> T bean(Class<T> type) {
        // Throws IllegalStateException when no root context was stored, that is, when no context
        // listener ran.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(type);
    }

    /** The UriInfo that Jersey hands an endpoint, for a request without query parameters. */
    public static UriInfo uriInfo() {
        // Every UriInfo method returns a new empty map, so query and path parameters read as
        // empty.
        return (UriInfo) Proxy.newProxyInstance(CalendarWebApp.class.getClassLoader(), new Class<?>[] { UriInfo.class },
                (p, m, a) -> new MultivaluedHashMap<String, String>());
    }

    /** Runs the call as one request: the request listeners, then the filters around it. */
    public <T> T request(Callable<T> call) throws Exception {
        // A fresh attribute map per request, with no init parameters.
        HttpServletRequest request = stand(HttpServletRequest.class, new HashMap<String, Object>(), Collections.<String, String>emptyMap());
        ServletRequestEvent event = new ServletRequestEvent(servletContext, request);
        for (EventListener listener : listeners) {
            if (listener instanceof ServletRequestListener) ((ServletRequestListener) listener).requestInitialized(event);
        }
        // Holds the call's result, since the filter chain lambda cannot assign a local variable.
        List<T> result = new ArrayList<T>();
        try {
            // Runs the filters in order, ending in the call.
            chain(0, call, result).doFilter(request, stand(HttpServletResponse.class, null, null));
        } catch (ServletException e) {
            // Unwraps the checked exception that chain wrapped; a ServletException from a filter
            // without an Exception cause is thrown as it is.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            for (EventListener listener : listeners) {
                if (listener instanceof ServletRequestListener) ((ServletRequestListener) listener).requestDestroyed(event);
            }
        }
        // If a filter never continues the chain, the list stays empty and get(0) throws
        // IndexOutOfBoundsException.
        return result.get(0);
    }

    public void close() {
        for (EventListener listener : listeners) {
            if (listener instanceof ServletContextListener) ((ServletContextListener) listener).contextDestroyed(new ServletContextEvent(servletContext));
        }
        JndiTestContext.unbindAll();
    }

    /**
     * Each link runs filter number filter and passes it the link for the next filter. After the
     * last filter, the link runs the call. For two filters: chain(0) runs filter 0, which calls
     * chain(1), which runs filter 1, which calls chain(2), which runs the call.
     */
    private <T> FilterChain chain(int filter, Callable<T> call, List<T> result) {
        return (request, response) -> {
            if (filter < filters.size()) {
                filters.get(filter).doFilter(request, response, chain(filter + 1, call, result));
                // Returning here keeps the call from running a second time after the filters
                // finish.
                return;
            }
            try {
                result.add(call.call());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // A FilterChain may only throw IOException or ServletException, so any other
                // checked exception from the call is wrapped and unwrapped again in request.
                throw new ServletException(e);
            }
        };
    }

    private static List<Object> springClasses(Document web, String tag) throws Exception {
        List<Object> made = new ArrayList<Object>();
        NodeList names = web.getElementsByTagName(tag);
        for (int i = 0; i < names.getLength(); i++) {
            String name = names.item(i).getTextContent().trim();
            // Only Spring classes are built, each through its no-argument constructor; all other
            // listener and filter classes in web.xml are skipped.
            if (name.startsWith("org.springframework.")) made.add(Class.forName(name).newInstance());
        }
        return made;
    }

    private static String text(Element parent, String tag) {
        // Takes the first matching descendant and fails with a NullPointerException when the tag
        // is absent.
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** A servlet API object that holds attributes and init parameters and answers nothing else. */
    private <T> T stand(Class<T> type, Map<String, Object> attributes, Map<String, String> parameters) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "removeAttribute": attributes.remove(a[0]); return null;
            // Enumerates a copy of the keys, so attributes may change during the enumeration.
            case "getAttributeNames": return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
            case "getInitParameter": return parameters.get(a[0]);
            case "getInitParameterNames": return Collections.enumeration(parameters.keySet());
            case "getServletContext": return servletContext;
            // Methods returning boolean or int get false or 0, so callers do not unbox a null.
            default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            }
        }));
    }
}
