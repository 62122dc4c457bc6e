/*
 * Runs a Netty HTTP server for tests on a given port, with its pipeline built from the ssl and
 * chunked flags. The constructor binds at once, so creating the object starts listening. shutdown
 * later releases the channel factory's resources.
 */
package com.raltarel.qp.notification.integration.sms.test;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServer {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ServerBootstrap bootstrap = null;

    private Channel serverChannel = null;

    public HttpServer(int port, boolean ssl, boolean chunked) {

        bootstrap = new ServerBootstrap();

        bootstrap.setPipelineFactory(new HttpServerPipelineFactory(ssl, chunked));
        // Two cached pools back the factory, one for accepting connections and one for worker I/O;
        // shutdown ends them through releaseExternalResources.
        bootstrap.setFactory(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()));

        serverChannel = bootstrap.bind(new InetSocketAddress(port));

        // On a null channel the constructor only logs and returns, leaving serverChannel null.
        if (serverChannel == null) {
            log.error("Test HTTP server unable to open port [" + port + "]");
            return;
        }

        log.info("Test HTTP server listening on port [" + port + "]");
    }

    public void shutdown() {
        // Skipped when binding gave no channel; the debug message is logged either way.
        if (serverChannel != null) {
            serverChannel.getFactory().releaseExternalResources();
        }
        if (log.isDebugEnabled()) {
            log.debug("Test HTTP server stopped");
        }
    }
}
