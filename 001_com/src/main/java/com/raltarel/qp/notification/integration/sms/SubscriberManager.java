/*
 * Static helpers that connect, disconnect or re-handshake the ChannelSubscriber objects kept by
 * Settings, both in a keyed ConcurrentHashMap and in a separate list. Iteration over the map is
 * weakly consistent, so subscribers added or removed during a pass may or may not be visited.
 * connect only starts a handshake, and each subscriber renews its own subscriptions once that
 * handshake succeeds.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class SubscriberManager {
    private static final Logger log = LoggerFactory.getLogger(SubscriberManager.class);

    /**
     * Disconnects every mapped subscriber, waits five seconds, then disconnects every subscriber
     * in the list as well. An interrupt ends the wait early and is logged.
     */
    public static void disconnectAllSubscribers() {
        log.info("Disconnecting from managed subscribers ");

        ConcurrentHashMap<String, ChannelSubscriber> map = Settings.getSubscribers();
        Iterator<Map.Entry<String, ChannelSubscriber>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ChannelSubscriber> pair = it.next();
            ChannelSubscriber channelSubscriber = pair.getValue();
            log.debug("Disconnecting from : {}", pair.getKey());
            channelSubscriber.disconnect();
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            log.warn(e.getMessage());
        }
        disconnectSubscriberList();
    }

    /**
     * Only starts the handshakes; each subscriber subscribes to its channels when its own
     * handshake reply arrives.
     */
    public static void connectAllSubscribers() {
        ConcurrentHashMap<String, ChannelSubscriber> map = Settings.getSubscribers();
        Iterator<Map.Entry<String, ChannelSubscriber>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ChannelSubscriber> pair = it.next();
            ChannelSubscriber channelSubscriber = pair.getValue();
            log.debug("connecting to : {}", pair.getKey());
            channelSubscriber.connect();
        }
    }

    /**
     * Works on Settings.getSubscribersList(), a different collection from the map used by the
     * other methods here.
     */
    public static void disconnectSubscriberList() {
        log.debug("Disconnecting from all the subscribers  ");
        for (ChannelSubscriber subscriber : Settings.getSubscribersList()) {
            subscriber.disconnect();
        }
    }

    /**
     * Disconnects the list first, then disconnects and reconnects each mapped subscriber in turn,
     * so a subscriber held in both collections is disconnected twice before it reconnects.
     */
    public static void handshakeAllSubscribers() {
        disconnectSubscriberList();

        ConcurrentHashMap<String, ChannelSubscriber> map = Settings.getSubscribers();
        Iterator<Map.Entry<String, ChannelSubscriber>> it = map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, ChannelSubscriber> pair = it.next();
            ChannelSubscriber channelSubscriber = pair.getValue();

            log.debug("disconnecting from : {}", pair.getKey());
            channelSubscriber.disconnect();
            log.debug("connecting to : {}", pair.getKey());
            channelSubscriber.connect();
        }
    }


}
