/*
 * Keeps a set of listener resolvers for each event type name and sends each event to all of them.
 * notifySubscriber looks up the set by the name of the event's type enum and calls each resolver's
 * listener in turn. An exception from one listener is logged with the event's type and name and
 * does not stop the others. Registration is synchronized, so two callers adding the first listener
 * for a type cannot each create a set and overwrite the other.
 */
package com.raltarel.qp.core.registry;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListenerResolver;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListenerRegistryBean {

    private static final Logger log = LoggerFactory.getLogger(EventListenerRegistryBean.class.getName());
    /**
     * Keyed by event type name. Each value is a concurrent set, so a resolver registered twice for
     * one type is stored once, as judged by its equals.
     */
    private Map<String, Set<EventListenerResolver>> registry;

    public EventListenerRegistryBean() {
        registry = new ConcurrentHashMap<String, Set<EventListenerResolver>>();
    }

    public void notifySubscriber(Event event) {
        Set<EventListenerResolver> subscribers = registry.get(event.getEventType().name());

        if (subscribers != null) {
            for (EventListenerResolver subscriber : subscribers) {
                try {
                    subscriber.getEventListener().handleEvent(event);
                } catch (Exception e) {
                    handleException(event, e);
                }
            }
        } else {
            // An event type with no listeners is only logged at debug level and is not treated as
            // an error.
            log.debug("No EventHandlers are registered for event [{}]", event.toString());
        }

    }

    private void handleException(Event event, Exception e) {
        StringBuilder sb = createErrorMessage(event);
        log.error(sb.toString(), e);
    }

    private StringBuilder createErrorMessage(Event event) {
        // Builds only the message prefix from the event type and name. The cause is passed to the
        // logger as a separate argument, so its stack trace is logged too.
        return new StringBuilder("Error while handling event [").append(event.getEventType())
                .append(':').append(event.getEventName());
    }

    public synchronized void registerEventListener(String eventType, EventListenerResolver eventListenerResolver) {
        Set<EventListenerResolver> resolvers = registry.get(eventType);

        if (resolvers == null) {
            // A concurrent set lets notifySubscriber iterate without locking while other threads
            // add listeners.
            resolvers = Collections.newSetFromMap(new ConcurrentHashMap<EventListenerResolver, Boolean>());
            resolvers.add(eventListenerResolver);
        } else {
            resolvers.add(eventListenerResolver);
        }
        // Also runs for an existing set, where it just stores the same set again.
        registry.put(eventType, resolvers);
    }

    /**
     * Returns one of the registered resolvers; which one is unspecified because the set has no
     * iteration order. Returns null when there are none.
     */
    public EventListenerResolver getSubscriber(String eventType) {
        Set<EventListenerResolver> resolvers = registry.get(eventType);
        if (resolvers != null && resolvers.size() > 0) {
            return resolvers.iterator().next();
        } else {
            return null;
        }
    }

    public void clear() {
        registry.clear();
    }

}
