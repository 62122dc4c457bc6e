/*
 * In-memory ConnectionRegistry that keeps each connection in two concurrent maps, one by Netty
 * channel id and one by name. add and remove are synchronized so both maps change together.
 * Lookups and getAll read without the lock.
 */
package com.raltarel.qp.core.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

/**
 * Keeps the connections in memory. A connection added again under a name that is taken replaces
 * the one by that name.
 */
public class BaseConnectionRegistry implements ConnectionRegistry {

    private final Map<Integer, WebSocketChannel> byChannelId = new ConcurrentHashMap<>();

    private final Map<String, WebSocketChannel> byName = new ConcurrentHashMap<>();

    @Override
    public synchronized void add(WebSocketChannel channel) {
        // Example of a reconnect: name "A" registers on channel 5 and then on channel 9. The name
        // now maps to 9, and the entry for channel 5 is dropped. Unnamed connections go only into
        // the id map.
        WebSocketChannel previous = channel.getName() != null ? byName.put(channel.getName(), channel) : null;
        if (previous != null && previous.getChannel() != null) {
            byChannelId.remove(previous.getChannel().getId());
        }
        byChannelId.put(channel.getChannel().getId(), channel);
    }

    @Override
    public WebSocketChannel get(Integer channelId) {
        return channelId != null ? byChannelId.get(channelId) : null;
    }

    @Override
    public WebSocketChannel get(String name) {
        return name != null ? byName.get(name) : null;
    }

    @Override
    public List<WebSocketChannel> getAll() {
        // Returns a copy, so callers can iterate while connections come and go.
        return new ArrayList<>(byChannelId.values());
    }

    @Override
    public synchronized void remove(Channel channel) {
        WebSocketChannel removed = byChannelId.remove(channel.getId());
        if (removed != null && removed.getName() != null) {
            // The two-argument remove deletes the name only while it still maps to this
            // connection. Closing old channel 5 after that reconnect therefore leaves channel 9
            // reachable by name.
            byName.remove(removed.getName(), removed);
        }
    }
}
