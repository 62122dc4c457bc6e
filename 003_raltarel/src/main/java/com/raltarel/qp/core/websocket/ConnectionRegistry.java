/*
 * Contract for finding open web socket connections by Netty channel id or by registered name.
 */
package com.raltarel.qp.core.websocket;

import java.util.List;

import org.jboss.netty.channel.Channel;

/**
 * The open web socket connections, found by the id of their Netty channel or by their name.
 */
public interface ConnectionRegistry {

    void add(WebSocketChannel channel);

    /**
     * The connection of the Netty channel with the id, or null.
     */
    WebSocketChannel get(Integer channelId);

    /**
     * The connection registered under the name, or null.
     */
    WebSocketChannel get(String name);

    List<WebSocketChannel> getAll();

    /**
     * Takes the Netty channel rather than the wrapper, so an entry can be dropped knowing only the
     * channel.
     */
    void remove(Channel channel);
}
