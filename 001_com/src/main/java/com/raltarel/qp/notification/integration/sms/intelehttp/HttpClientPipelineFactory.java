/*
 * Builds the Netty client pipeline used to call the SMS gateway. When ssl is set, a placeholder
 * handler swaps itself for a TLS handler at connect time. The HTTP codec, a decompressor for gzip
 * or deflate bodies and a chunk aggregator follow, so the last handler gets one whole response and
 * logs its status and, at debug level, its body.
 */
package com.raltarel.qp.notification.integration.sms.intelehttp;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline of the INTELI gateway client: optional TLS, the HTTP codec, gzip inflation and a handler
 * that logs the gateway's answer.
 */
public class HttpClientPipelineFactory implements ChannelPipelineFactory {

	private static final Logger log = LoggerFactory.getLogger(HttpClientPipelineFactory.class);

	private final boolean ssl;
	/**
	 * Only changes the wording of the response log line.
	 */
	private final boolean viaProxy;

	public HttpClientPipelineFactory(boolean ssl, boolean viaProxy) {
		this.ssl = ssl;
		this.viaProxy = viaProxy;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if (ssl) {
			// Uses the JVM's default context, so its default trust store decides which
			// certificates are accepted.
			final SSLContext context = SSLContext.getDefault();
			// The engine is made when the connect names the peer, so that the handshake checks the
			// certificate against the peer's host name.
			pipeline.addLast("ssl", new SimpleChannelDownstreamHandler() {
				@Override
				public void connectRequested(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
					InetSocketAddress peer = (InetSocketAddress) e.getValue();
					SSLEngine engine = context.createSSLEngine(peer.getHostString(), peer.getPort());
					engine.setUseClientMode(true);
					SSLParameters parameters = engine.getSSLParameters();
					// With "HTTPS" the handshake fails when the certificate does not match the
					// host name given to the engine.
					parameters.setEndpointIdentificationAlgorithm("HTTPS");
					engine.setSSLParameters(parameters);
					SslHandler sslHandler = new SslHandler(engine);
					// The handshake starts as soon as the channel is connected.
					sslHandler.setIssueHandshake(true);
					// Kept under the same name and position ahead of the codec, and done before
					// the connect is passed on, so the TLS handler is present when the connection
					// comes up.
					ctx.getPipeline().replace(this, "ssl", sslHandler);
					super.connectRequested(ctx, e);
				}
			});
		}
		pipeline.addLast("codec", new HttpClientCodec());
		pipeline.addLast("inflater", new HttpContentDecompressor());
		// Caps the aggregated content at 1 MiB.
		pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
		pipeline.addLast("handler", new ResponseHandler());
		return pipeline;
	}

	private class ResponseHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			// The aggregator hands over a full response, so this cast sees the whole body.
			HttpResponse response = (HttpResponse) e.getMessage();
			log.info("SMS gateway response" + (viaProxy ? " (via proxy)" : "") + ": [" + response.getStatus() + "]");
			if (log.isDebugEnabled()) {
				// The body is decoded only when debug is on.
				log.debug("Response body: [" + response.getContent().toString(Charset.forName("UTF-8")) + "]");
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
			log.error("SMS gateway connection failed", e.getCause());
			// The error is not rethrown; closing the channel ends this exchange.
			e.getChannel().close();
		}
	}
}
