/*
 * Builds Netty SSL handlers for the client side of websocket connections from a single SSL context
 * supplied at construction.
 */
package com.raltarel.qp.core.websocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.handler.ssl.SslHandler;

import com.raltarel.qp.constants.CommunicationConstants;

/**
 * Builds Netty ssl handlers from one SSL context.
 */
public class SSLHandlerFactory {

	private final SSLContext sslContext;

	public SSLHandlerFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	/**
	 * A client-mode handler whose engine only enables the websocket TLS protocols.
	 */
	public SslHandler getClientSSLHandlerWithTLSSupportOnly() {
		// Each call creates a fresh engine, because one SSLEngine serves only one connection; the
		// returned handler must not be shared.
		SSLEngine engine = sslContext.createSSLEngine();
		engine.setUseClientMode(true);
		// Limits the engine to the listed protocols; JSSE rejects a name the context does not
		// support with an IllegalArgumentException.
		engine.setEnabledProtocols(CommunicationConstants.WEB_SOCKET_ENABLED_PROTOCOLS);
		return new SslHandler(engine);
	}
}
