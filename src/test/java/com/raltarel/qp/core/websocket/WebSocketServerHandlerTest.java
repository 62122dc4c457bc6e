/*
 * Exercises WebSocketServerHandler in Netty 3 embedded pipelines without a socket. request() feeds
 * raw HTTP text through an HttpRequestDecoder into the handler, then collects the bytes the
 * handler writes back through an HttpResponseEncoder. The anonymous subclass only logs its
 * callbacks into calls, so each test checks both the HTTP answer and which callbacks ran.
 * framesGoToTheFrameHandler skips the HTTP stage and offers a frame directly.
 */
package com.raltarel.qp.core.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.msg.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.junit.Test;

/** Handshakes and frames of the websocket server, fed through a channel pipeline without a network. */
public class WebSocketServerHandlerTest {

    /**
     * Logs the callbacks in order; JUnit creates a new test instance per test, so every test
     * starts with an empty log.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Serves the path /qpws and offers no subprotocol. The frame callback casts to
     * TextWebSocketFrame, so only text frames may reach it here.
     */
    private final WebSocketServerHandler handler = new WebSocketServerHandler() {
        protected void onConnect(ChannelHandlerContext ctx, String channelId, String clientVersion, boolean centralHeartbeat) {
            calls.add("connect " + channelId + " " + clientVersion + " " + centralHeartbeat);
        }
        protected void onMessage(ChannelHandlerContext ctx, Message message) {
            calls.add("message");
        }
        protected void onMessage(ChannelHandlerContext ctx, WebSocketFrame frame) {
            calls.add("frame " + ((TextWebSocketFrame) frame).getText());
        }
        protected void onClose(ChannelHandlerContext ctx) {
            calls.add("close");
        }
        protected void onException(ChannelHandlerContext ctx, ExceptionEvent e) {
            calls.add("exception");
        }
        public String getWebSocketPath() {
            return "/qpws";
        }
        public String getSupportedWebSocketApplicationProtocols() {
            return null;
        }
    };

    @Test(timeout = 10000)
    public void anUpgradeOnTheSocketPathIsAcceptedAndTheClientConnected() {
        // A version-13 upgrade on /qpws that carries the product's channel id and client version
        // headers.
        String answer = request("GET /qpws HTTP/1.1\r\nHost: central:8080\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nqp.channel.id: agent-5\r\nqp.client.version: 2.1\r\n\r\n");

        assertTrue(answer, answer.startsWith("HTTP/1.1 101"));
        // This is the accept value the websocket standard derives from the request's
        // Sec-WebSocket-Key, so it shows the handshake answer was computed from that key.
        assertTrue(answer, answer.contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
        // The two headers reach onConnect as channel id and client version, and this request is
        // expected to report true for the heartbeat flag.
        assertEquals("[connect agent-5 2.1 true]", calls.toString());
    }

    @Test(timeout = 10000)
    public void otherMethodsPathsAndVersionsAreAnsweredWithoutConnecting() {
        // A POST on the socket path gets 403, a GET on another path 404, and an upgrade with an
        // unsupported version 426.
        assertTrue(request("POST /qpws HTTP/1.1\r\nHost: central\r\nContent-Length: 0\r\n\r\n").startsWith("HTTP/1.1 403"));
        assertTrue(request("GET /other HTTP/1.1\r\nHost: central\r\n\r\n").startsWith("HTTP/1.1 404"));
        assertTrue(request("GET /qpws HTTP/1.1\r\nHost: central\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Version: 99\r\n\r\n").startsWith("HTTP/1.1 426"));
        // None of the three refused requests may have reached onConnect or any other callback.
        assertEquals("[]", calls.toString());
    }

    @Test
    public void framesGoToTheFrameHandler() {
        // Without an HTTP decoder the frame goes straight to the handler, as it would after a
        // completed handshake.
        DecoderEmbedder<Object> channel = new DecoderEmbedder<Object>(handler);
        channel.offer(new TextWebSocketFrame("hello"));
        // finish closes the embedded channel, which produces the trailing close callback.
        channel.finish();
        assertEquals("[frame hello, close]", calls.toString());
    }

    private String request(String http) {
        // The decoder comes before the handler, so raw bytes are turned into an HTTP request
        // before the handler sees them.
        DecoderEmbedder<Object> channel = new DecoderEmbedder<Object>(new HttpRequestDecoder(), handler);
        // addFirst puts the encoder in front of the decoder, so responses written by the handler
        // pass through it on their way downstream.
        channel.getPipeline().addFirst("encoder", new HttpResponseEncoder());
        // Added last with addFirst, this handler sits at the head and sees the already encoded
        // bytes. Completing the write future lets any code that waits on that write go on.
        channel.getPipeline().addFirst("written", new SimpleChannelDownstreamHandler() { // as the socket does once sent
            public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
                ctx.sendDownstream(e);
                e.getFuture().setSuccess();
            }
        });
        // US-ASCII is enough because the request texts contain only ASCII.
        channel.offer(ChannelBuffers.copiedBuffer(http, StandardCharsets.US_ASCII));
        StringBuilder written = new StringBuilder();
        // Only ChannelBuffer products are encoded response bytes; other products left in the
        // embedder are skipped.
        for (Object product : channel.pollAll()) {
            if (product instanceof ChannelBuffer) written.append(((ChannelBuffer) product).toString(StandardCharsets.US_ASCII));
        }
        return written.toString();
    }
}
