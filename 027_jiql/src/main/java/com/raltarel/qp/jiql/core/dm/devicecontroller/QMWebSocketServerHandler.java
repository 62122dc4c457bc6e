/*
 * Passes Netty web socket events on to a QMDeviceControllerServer, which must be set through
 * setApplication before any event arrives. Connect events and frames are handed to two separate
 * cached thread pools, so the application handles them off the calling thread. Exceptions and
 * close events are passed on directly on the calling thread. The path and protocol getters also
 * read from the application.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.core.websocket.WebSocketServerHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;

public class QMWebSocketServerHandler extends WebSocketServerHandler {

	private QMDeviceControllerServer application;

	/**
	 * The cached pools create threads on demand and name them with the given prefix, and connects
	 * and frames use different pools, so this class enforces no order between them.
	 */
	private ExecutorService connectExecutor = Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("qm-wss-connect"));
	private ExecutorService messageExecutor = Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("qm-wss-message"));

	protected void onConnect(final ChannelHandlerContext ctx, String clientId, String clientVersion, boolean centralHeartbeat) {
		connectExecutor.submit(new Runnable() {

			@Override
			public void run() {
				application.onConnect(ctx);
			}
		});
	}

	/**
	 * This overload only logs a warning, because the application is fed raw frames through the
	 * other onMessage.
	 */
	protected void onMessage(ChannelHandlerContext ctx, Message message) {
		log.warn("Unexpected web socket message in QMWebSocketServerHandler");
	}

	protected void onMessage(final ChannelHandlerContext ctx, final WebSocketFrame frame) {
		// Each frame is a separate task, so two frames that arrive in sequence may be handled at
		// the same time.
		messageExecutor.submit(new Runnable() {

			@Override
			public void run() {
				// A close frame is echoed back and the channel is closed without the application
				// seeing the frame.
				if (frame instanceof CloseWebSocketFrame) {
					Channel channel = ctx.getChannel();
					channel.write(frame);
					channel.close();
				} else {
					application.onMessage(ctx, frame);
				}
			}
		});
	}

	protected void onException(ChannelHandlerContext ctx, ExceptionEvent e) {
		application.onException(ctx, e);
	}

	protected void onClose(ChannelHandlerContext ctx) {
		application.onClose(ctx);
	}

	public QMDeviceControllerServer getApplication() {
		return application;
	}

	public void setApplication(QMDeviceControllerServer application) {
		this.application = application;
	}

	public String getWebSocketPath() {
		return application.getWebSocketPath();
	}

	public String getSupportedWebSocketApplicationProtocols() {
		return application.getSupportedWebSocketApplicationProtocols();
	}
}
