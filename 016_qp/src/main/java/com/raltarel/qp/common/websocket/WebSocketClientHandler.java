/*
 * Acts as a Netty 3 WebSocket client that both drives a connection and handles that connection's
 * channel events. connect() opens the TCP connection through the bootstrap. The first inbound
 * message is taken as the handshake response; it completes the handshake and fires
 * callback.onConnect. Later frames go to callback.onMessage. Headers queued with addRequestHeader
 * are added to outbound HTTP requests as they are written. The channel field is only set in
 * messageReceived, so send() and disconnect() depend on a message having arrived first.
 */
package com.raltarel.qp.common.websocket;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClientHandler extends SimpleChannelHandler implements WebSocketClient {

    private static final Logger log = LoggerFactory.getLogger(WebSocketClientHandler.class);

    private ClientBootstrap bootstrap;
    private URI url;
    private WebSocketCallback callback;
    /**
     * Captured from the context on every inbound message; stays null until the handshake response
     * arrives.
     */
    private Channel channel;
    /**
     * Shared by messageReceived and isConnected to decide whether the handshake has finished.
     */
    private final WebSocketClientHandshaker handshaker;
    private HashMap<String, String> headers;

    public WebSocketClientHandler(ClientBootstrap bootstrap, URI url, WebSocketCallback callback, WebSocketClientHandshaker handshaker) {
        this.bootstrap = bootstrap;
        this.url = url;
        this.callback = callback;
        this.handshaker = handshaker;
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("ENTER - channelDisconnected()");
        }
        callback.onDisconnect(this);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        Channel ch = ctx.getChannel();
        this.channel = ch;
        // While the handshake is incomplete, the inbound message must be the HTTP upgrade
        // response, hence the cast; finishHandshake validates it before onConnect is fired.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (HttpResponse) e.getMessage());
            callback.onConnect(this);
            if (log.isInfoEnabled()) {
                log.debug("EXIT - messageReceived(...): Web socket handshake (version 13) completed");
            }
            return;
        }

        // Once the handshake is done, an HTTP response is unexpected. Netty 3's pipeline turns the
        // thrown exception into an exceptionCaught event, which reaches callback.onError.
        if (e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();
            throw new Exception("Unexpected HttpResponse (status=" + response.getStatus() + ", content=" + response.getContent().toString(CharsetUtil.UTF_8) + ")");
        }

        if (e.getMessage() instanceof WebSocketFrame) {
            if (log.isDebugEnabled()) {
                log.debug("ENTER - messageReceived(...)");
            }
            WebSocketFrame frame = (WebSocketFrame) e.getMessage();
            callback.onMessage(this, frame);
            return;
        }
    }

    /**
     * The headers added with addRequestHeader go out with the handshake request.
     */
    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Only HttpRequest messages, that is the handshake request, are changed; frames pass
        // through untouched.
        if (headers != null && e.getMessage() instanceof HttpRequest) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                ((HttpRequest) e.getMessage()).headers().set(header.getKey(), header.getValue());
            }
        }
        // Forwarding the event is what lets the write continue down the pipeline.
        super.writeRequested(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        callback.onError(e.getCause());
    }

    @Override
    public ChannelFuture connect() {

        if (log.isDebugEnabled()) {
            log.debug("Connecting websocket " + this);
        }

        int port = url.getPort() != -1 ? url.getPort() : ("wss".equalsIgnoreCase(url.getScheme()) ? 443 : 80);
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(url.getHost(), port));

        // On a failed connect, release the bootstrap resources from a separate thread
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {

                if (!future.isSuccess()) {

                    // The listener can run on a Netty I/O thread, and releasing the bootstrap's
                    // resources from that thread would make it wait on itself.
                    ExecutorService executor = Executors.newCachedThreadPool();

                    executor.submit(new Runnable() {

                        public void run() {

                            log.debug("Releasing client threads external resources");

                            bootstrap.releaseExternalResources();

                            executor.shutdown();
                        }
                    });
                }
            }
        });

        return future;
    }

    @Override
    public ChannelFuture disconnect() {
        // Closing the channel fires channelDisconnected, which reports to callback.onDisconnect.
        return channel.close();
    }

    @Override
    public void cleanup() {
        callback.cleanup();
        // Runs after the callback's own cleanup; the bootstrap cannot be used for another connect
        // afterwards.
        bootstrap.releaseExternalResources();
    }

    @Override
    public ChannelFuture send(WebSocketFrame frame) {

        // All five checks must pass. getErrorReasonMsg tests them in the same order, so the
        // exception names the first one that failed.
        if (channel != null && channel.isConnected() && channel.isOpen() && channel.isWritable() && url != null) {
            return channel.write(frame);
        }

        throw new IllegalStateException("Could not connect to URL: " + url + " Reason: " + getErrorReasonMsg());
    }

    private String getErrorReasonMsg() {

        String reason = "";

        if (channel == null) {
            reason = "Channel was null";
        } else if (!channel.isConnected()) {
            reason = "Channel not connected";
        } else if (!channel.isOpen()) {
            reason = "Channel not open";
        } else if (!channel.isWritable()) {
            reason = "Channel not writable";
        } else if (url == null) {
            reason = "URL was null";
        }

        return reason;
    }

    @Override
    public boolean isConnected() {

        if (channel == null) {
            return false;
        }

        // Needs both a live TCP connection and a finished handshake, so it stays false between the
        // socket connecting and the upgrade response arriving.
        return channel.isConnected() && handshaker.isHandshakeComplete();
    }

    public URI getUrl() {
        return url;
    }

    public void setUrl(URI url) {
        this.url = url;
    }

    @Override
    public void addRequestHeader(String name, String value) {

        // The map is created on first use. Until then writeRequested adds nothing, and repeating a
        // name replaces its earlier value. Headers must be added before the handshake request is
        // written to be sent.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        headers.put(name, value);
    }

    @Override
    public WebSocketClientHandshaker getHandshaker() {
        return handshaker;
    }
}
