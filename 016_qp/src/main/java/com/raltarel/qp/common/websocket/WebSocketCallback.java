/*
 * Receives the lifecycle events of a web socket client: connection after the handshake,
 * disconnection, each incoming frame, errors and a final cleanup hook.
 */
package com.raltarel.qp.common.websocket;

import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;

public interface WebSocketCallback {

    public void onConnect(WebSocketClient webSocketClient);

    public void onDisconnect(WebSocketClient webSocketClient);

    public void onMessage(WebSocketClient webSocketClient, WebSocketFrame webSocketFrame);

    public void onError(Throwable throwable);

    public void cleanup();
}
