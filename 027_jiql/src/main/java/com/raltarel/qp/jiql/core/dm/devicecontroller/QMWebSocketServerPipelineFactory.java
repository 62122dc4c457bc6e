/*
 * Netty 3 pipeline factory that builds a new pipeline for every accepted connection. Each pipeline
 * gets its own handler, tied to the shared server application. Inbound bytes pass through the read
 * timeout, the HTTP request decoder and the chunk aggregator before they reach the handler.
 * Outbound HTTP responses go through the encoder. The timer and the timeout value are shared by
 * all pipelines.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.Timer;

/**
 * Pipeline of one device controller connection: HTTP for the handshake, then web socket frames to
 * a QMWebSocketServerHandler of the server. A connection silent for the heartbeat timeout raises
 * a ReadTimeoutException, on which the server closes it.
 */
public class QMWebSocketServerPipelineFactory implements ChannelPipelineFactory {

	/**
	 * Upper bound in bytes (64 KiB) for one aggregated HTTP message; a chunked request that grows
	 * past it fails in the aggregator.
	 */
	private static final int MAX_CONTENT_LENGTH = 65536;

	private final QMDeviceControllerServer application;
	private final Timer heartbeatTimer;
	private final int heartbeatTimeoutSeconds;

	public QMWebSocketServerPipelineFactory(QMDeviceControllerServer application, Timer heartbeatTimer, int heartbeatTimeoutSeconds) {
		this.application = application;
		this.heartbeatTimer = heartbeatTimer;
		this.heartbeatTimeoutSeconds = heartbeatTimeoutSeconds;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// A fresh handler for every connection; only the application reference is shared between
		// connections.
		QMWebSocketServerHandler handler = new QMWebSocketServerHandler();
		handler.setApplication(application);
		ChannelPipeline pipeline = Channels.pipeline();
		// Added first so every inbound read resets the timeout, from the handshake bytes to later
		// frames.
		pipeline.addLast("timeout", new ReadTimeoutHandler(heartbeatTimer, heartbeatTimeoutSeconds));
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
