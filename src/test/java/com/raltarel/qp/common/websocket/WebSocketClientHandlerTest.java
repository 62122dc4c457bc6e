/*
 * Checks that a header added to WebSocketClientHandler travels in the opening handshake request.
 * Netty's DecoderEmbedder stands as the handler's pipeline, so whatever the handshaker writes can
 * be polled back.
 */
package com.raltarel.qp.common.websocket;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.junit.Test;

/** The websocket client's handshake, written into a channel pipeline without a network. */
public class WebSocketClientHandlerTest {

    @Test
    public void theHandshakeCarriesTheAddedRequestHeaders() throws Exception {
        // Builds a version 13 handshaker for a local URI, with no subprotocol, extensions not
        // allowed and no custom headers of its own.
        WebSocketClientHandshaker handshaker = new WebSocketClientHandshakerFactory().newHandshaker(
                new URI("ws://localhost:8080/qsystem"), WebSocketVersion.V13, null, false, null);
        // The handler is given the same handshaker that the test then drives.
        WebSocketClientHandler client = new WebSocketClientHandler(null, null, null, handshaker);
        // The header is added before the handshake, because it has to be in the request that the
        // handshake writes.
        client.addRequestHeader("channelId", "agent-1");
        DecoderEmbedder<Object> embedder = new DecoderEmbedder<Object>(client);
        // The handshake request is written into the embedder's channel, and the embedder collects
        // it so that poll can return it.
        handshaker.handshake(embedder.getPipeline().getChannel());
        // The first polled object is the handshake request, and its channelId header must carry
        // the added value.
        assertEquals("agent-1", ((HttpRequest) embedder.poll()).headers().get("channelId"));
    }
}
