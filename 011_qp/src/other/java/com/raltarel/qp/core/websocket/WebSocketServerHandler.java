/*
 * Server-side Netty 3 upstream handler that upgrades GET requests on a configured path to
 * WebSockets and hands later traffic to abstract callbacks. messageReceived sends HTTP requests to
 * the handshake and sends Message or WebSocketFrame objects to the matching onMessage overload,
 * then forwards the event upstream. After a successful handshake write, onConnect receives the
 * channel id and client version headers that WebSocketConnectionBean sends. Close and exception
 * events go straight to onClose and onException.
 */
package com.raltarel.qp.core.websocket;

import com.raltarel.qp.api.msg.Message;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles communication over web sockets.
 * Takes care of handshake, checking for wrong path and wrong version of the handshake. 
 *
 */
public abstract class WebSocketServerHandler extends SimpleChannelUpstreamHandler {

  protected static final Logger log = LoggerFactory
          .getLogger(WebSocketServerHandler.class);

  /**
   * Built lazily from the first handshake request and reused for all later ones, so its location
   * comes from that first request's Host header.
   */
  protected WebSocketServerHandshakerFactory wsFactory;

  protected abstract void onConnect(ChannelHandlerContext ctx, String channelId, String clientVersion, boolean centralHeartbeat);
  protected abstract void onMessage(ChannelHandlerContext ctx, Message message);	
  protected abstract void onMessage(ChannelHandlerContext ctx, WebSocketFrame frame);
  protected abstract void onClose(ChannelHandlerContext ctx);
  protected abstract void onException(ChannelHandlerContext ctx, ExceptionEvent e);

  /**
   * Compared for exact equality with the request URI, query string included.
   */
  public abstract String getWebSocketPath();
  public abstract String getSupportedWebSocketApplicationProtocols();

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
          throws Exception {
    Object msg = e.getMessage();
    if (msg instanceof HttpRequest) {
      handleHttpRequest(ctx, (HttpRequest) msg);
    } else if (msg instanceof Message) {
      handleMessageFrame(ctx, (Message) msg);
    } else if (msg instanceof WebSocketFrame) {
      handleWebSocketFrame(ctx, (WebSocketFrame) msg);
    }
    // Forwarded for every message type, including ones not dispatched above, so later handlers
    // still see the event.
    super.messageReceived(ctx, e);
  }

  private void handleHttpRequest(final ChannelHandlerContext ctx, final HttpRequest req)
          throws Exception {
    // Non-GET requests get 403, and sendHttpResponse closes the connection.
    if (req.getMethod() != HttpMethod.GET) {
      sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
      return;
    }

    // Returns true when the path does NOT match the web socket path
    if (isCorrectPathInRequest(req)) {
      sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
      return;
    }

    final String channelId = req.getHeader("qp.channel.id");
    final String clientVersion = req.getHeader("qp.client.version");
    // True whenever the client sent a channel id header, whatever its value; a missing header
    // gives false.
    final boolean centralHeartbeat = channelId != null;
    
    createWebSocketHandshakeFactory(req);
    try {
    WebSocketServerHandshaker handShaker = wsFactory.newHandshaker(req);
    // A null handshaker means the requested WebSocket version is unsupported, and the factory
    // writes its own response.
    if (handShaker == null) {
      wsFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
    } else {
      ChannelFuture future = handShaker.handshake(ctx.getChannel(), req);
      future.addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
      // Runs once the handshake write finishes, without blocking the calling I/O thread.
      future.addListener(new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture f) throws Exception {
          if (!f.isSuccess()) {
            log.error("Handshake failed for {}", ctx.getName(), f.getCause());
            sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
          } else {
            onConnect(ctx, channelId, clientVersion, centralHeartbeat);
          }
        }
      });
    }
    } catch (WebSocketHandshakeException e){
      log.error("Handshake failed for {}, timeout reached.", ctx.getName());
      sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
    }
  }

  private void createWebSocketHandshakeFactory(HttpRequest req) {
    if (wsFactory == null) {
      wsFactory = new WebSocketServerHandshakerFactory(
              getWebSocketLocation(req), getSupportedWebSocketApplicationProtocols(), false);
    }
  }

  protected boolean isCorrectPathInRequest(HttpRequest req) {
    return !req.getUri().equals(getWebSocketPath());
  }

  protected void handleMessageFrame(ChannelHandlerContext ctx, Message message) {
    onMessage(ctx, message);
  }

  private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
    onMessage(ctx, frame);
  }

  private void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req,
                                HttpResponse res) {
    // Generate an error page if response status code is not OK (200).
    if (res.getStatus().getCode() != 200) {
      // Example: a 404 gets the status text, such as "404 Not Found", as its body, with that byte
      // count as Content-Length.
      res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
      HttpHeaders.setContentLength(res, res.getContent().readableBytes());
    }

    // Send the response and close the connection if necessary.
    ChannelFuture f = ctx.getChannel().write(res);
    // Every error response is closed after the write; a 200 is closed only when the request did
    // not ask for keep-alive.
    if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
      f.addListener(ChannelFutureListener.CLOSE);
    }
  }

  @Override
  public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
          throws Exception {
    // Called for every closed channel, including ones that never finished the handshake.
    onClose(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
          throws Exception {
    onException(ctx, e);
  }

  private String getWebSocketLocation(HttpRequest req) {
    // Uses a fixed ws scheme and /websocket path, independent of getWebSocketPath; only the host
    // comes from the request.
    return "ws://" + req.getHeader("Host") + "/websocket";
  }
}
