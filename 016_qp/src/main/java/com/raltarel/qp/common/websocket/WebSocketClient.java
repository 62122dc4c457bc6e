/*
 * Defines what a web socket client offers: connecting and disconnecting with futures that track
 * completion, sending frames, checking connection state, adding request headers and exposing its
 * handshaker.
 */
package com.raltarel.qp.common.websocket;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;

public interface WebSocketClient {

    public ChannelFuture connect();

    public ChannelFuture disconnect();

    public void cleanup();

    public ChannelFuture send(WebSocketFrame frame);

    public boolean isConnected();

    public void addRequestHeader(String name, String value);

    public WebSocketClientHandshaker getHandshaker();
}
