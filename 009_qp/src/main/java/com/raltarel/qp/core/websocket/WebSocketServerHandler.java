/*
 * Netty 3 upstream handler that upgrades HTTP GET requests on one path to WebSocket connections
 * and passes later traffic to subclass callbacks. messageReceived dispatches by message type. An
 * HttpRequest goes through handleHttpRequest, which rejects non-GET requests with 403 and other
 * paths with 404, then runs the handshake and calls onConnect once it succeeds. Message and
 * WebSocketFrame objects go to the two onMessage overloads, while channel close and exceptions go
 * straight to onClose and onException.
 */
package com.raltarel.qp.core.websocket;

import static org.jboss.netty.buffer.ChannelBuffers.copiedBuffer;
import static org.jboss.netty.handler.codec.http.HttpHeaders.isKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;
import static org.jboss.netty.handler.codec.http.HttpMethod.GET;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.raltarel.qp.api.msg.Message;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles handshakes and messages
 * 
 *
 */
public abstract class WebSocketServerHandler extends SimpleChannelUpstreamHandler {

	protected static final Logger log = LoggerFactory .getLogger(WebSocketServerHandler.class);

	/**
	 * Created on the first handshake by createWebSocketHandshakeFactory and reused afterwards, so
	 * its location and subprotocols come from that first request.
	 */
	protected WebSocketServerHandshakerFactory wsFactory;
	
	/**
	 * Chooses the wss or ws scheme in the handshake location; it is set only through the
	 * one-argument constructor.
	 */
	protected boolean isSecure = false;

	protected abstract void onConnect(ChannelHandlerContext ctx, String channelId, String clientVersion, boolean centralHeartbeat);
	protected abstract void onMessage(ChannelHandlerContext ctx, Message message);
	protected abstract void onMessage(ChannelHandlerContext ctx, WebSocketFrame frame);
	protected abstract void onClose(ChannelHandlerContext ctx);
	protected abstract void onException(ChannelHandlerContext ctx, ExceptionEvent e);
	public abstract String getWebSocketPath();
	public abstract String getSupportedWebSocketApplicationProtocols();
	
	protected WebSocketServerHandler() {}

	protected WebSocketServerHandler(boolean secure) {
		isSecure = secure;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();

		if (msg instanceof HttpRequest) {
			handleHttpRequest(ctx, (HttpRequest) msg);
		} else if (msg instanceof Message) {
			handleMessageFrame(ctx, (Message) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		}

		// Called for every message, handled or not, so the event is also passed on to the next
		// upstream handler.
		super.messageReceived(ctx, e);
	}

	private void handleHttpRequest(final ChannelHandlerContext ctx, final HttpRequest req) throws Exception {

		// Allow only GET methods.
		if (req.getMethod() != GET) {
			sendHttpResponse(ctx, req, new DefaultHttpResponse(HTTP_1_1, FORBIDDEN));
			return;
		}
		// isCorrectPathInRequest returns true when the URI differs from getWebSocketPath(), so a
		// mismatch gets 404; the comparison is exact, so a URI with a query string also misses.
		if(isCorrectPathInRequest(req)) {
			sendHttpResponse(ctx, req, new DefaultHttpResponse(HTTP_1_1, NOT_FOUND));
			return;
		}
		final String channelId = req.getHeader("qp.channel.id");
		final String clientVersion = req.getHeader("qp.client.version");
		// Central heartbeat is on exactly when the qp.channel.id header is present; clientVersion
		// may be null.
		final boolean centralHeartbeat = channelId != null;

		// Handshake
		createWebSocketHandshakeFactory(req);
		try {
			WebSocketServerHandshaker handShaker = wsFactory.newHandshaker(req);
			if (handShaker == null) {
				// newHandshaker returns null for a WebSocket version the factory does not support,
				// and the client then gets the library's unsupported-version response.
				wsFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
			} else {
				ChannelFuture future = handShaker.handshake(ctx.getChannel(), req);
				future.addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
				// Runs once the handshake write completes, so onConnect runs only after the
				// upgrade response has been written.
				future.addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture f) throws Exception {
						if (!f.isSuccess()) {
							log.error("Handshake failed for {}", ctx.getName(), f.getCause());
							sendHttpResponse(ctx, req, new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST));
						} else {
							// Handshake complete
							onConnect(ctx, channelId, clientVersion, centralHeartbeat);
						}
					}
				});
			}
		} catch (WebSocketHandshakeException e) {
			// Reached when the handshaker rejects the request by throwing; the client gets 400 and
			// sendHttpResponse closes the channel.
			log.error("Handshake failed for {}, timeout reached.", ctx.getName());
			sendHttpResponse(ctx, req, new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST));
		}
	}

	private void createWebSocketHandshakeFactory(HttpRequest req) {
		if (wsFactory == null)
			wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req), getSupportedWebSocketApplicationProtocols(), false);
	}
	
	protected boolean isCorrectPathInRequest(HttpRequest req){
		return !req.getUri().equals(getWebSocketPath());
	}
	
	protected void handleMessageFrame(ChannelHandlerContext ctx, Message message) {
		onMessage(ctx, message);
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
		onMessage(ctx, frame);
	}

	private void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		// Any non-200 response carries its status as a UTF-8 text body, e.g. 404 gives "404 Not
		// Found" with Content-Length 13.
		if (res.getStatus().getCode() != 200) {
			res.setContent(copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
			setContentLength(res, res.getContent().readableBytes());
		}

		ChannelFuture f = ctx.getChannel().write(res);
		// The channel is closed after the write when the client did not ask for keep-alive or the
		// status is not 200; every response this class sends is 403, 404 or 400, so each one
		// closes.
		if (!isKeepAlive(req) || res.getStatus().getCode() != 200) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		onClose(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		onException(ctx, e);
	}

	private String getWebSocketLocation(HttpRequest req) {
		return getProtocol() + "://" + req.getHeader("Host") + "/websocket";
	}

	protected String getProtocol() {
		if (isSecure)
			return "wss";
		else
			return "ws";
	}

}
