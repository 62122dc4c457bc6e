/*
 * Exposes a CometD service that opens every channel under /events and passes messages on the init,
 * application and device channels to a QPCometDMessageHandler. It also lets server code publish
 * packets to any channel through the service's own local session. The constructor sets up the
 * channel grant first and only then registers the channel handlers.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import java.io.Serializable;

import org.cometd.bayeux.ChannelId;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.bayeux.server.Authorizer;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ConfigurableServerChannel;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.AbstractService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CometDServer extends AbstractService {

	private static final Logger log = LoggerFactory.getLogger(CometDServer.class);

	private static final String CHANNEL_PREFIX = "/events";

	private static final String CHANNEL_INIT_CMD = CHANNEL_PREFIX + "/INIT";

	private static final String APPLICATION_EVENT = "APPLICATION";
	private static final String CHANNEL_APPLICATION_EVENT = CHANNEL_PREFIX + "/" + APPLICATION_EVENT;

	private static final String DEVICE_EVENT = "DEVICE";
	private static final String CHANNEL_DEVICE_EVENT = CHANNEL_PREFIX + "/" + DEVICE_EVENT;

	private final QPCometDMessageHandler cometDMessageHandler;

	/**
	 * The handler is assigned before addService runs, so it is already set when the first message
	 * is dispatched.
	 */
	public CometDServer(final BayeuxServer bayeux, final String name, final QPCometDMessageHandler cometDMessageHandler) {
		super(bayeux, name);
		this.cometDMessageHandler = cometDMessageHandler;
		init();
		// Both "/events/INIT" and "/events/Init" are registered because channel names are case
		// sensitive; both spellings reach the same method.
		addService(CHANNEL_INIT_CMD, "handleCometInitRequest");
		addService(CHANNEL_PREFIX + "/Init", "handleCometInitRequest");
		addService(CHANNEL_APPLICATION_EVENT, "handleCometApplicationRequest");
		addService(CHANNEL_DEVICE_EVENT, "handleCometDeviceRequest");
	}

	/**
	 * Method called when a client sends an init request on /events/INIT.
	 *
	 * @param client component sending the request
	 * @param message Incomming message
	 */
	public void handleCometInitRequest(final ServerSession client, final ServerMessage message) {
		cometDMessageHandler.handleCometInitRequest(client, message);
	}

	/**
	 * Method called for messages on /events/APPLICATION.
	 *
	 * @param client component sending the message
	 * @param message Incomming message
	 */
	public void handleCometApplicationRequest(final ServerSession client, final ServerMessage message) {
		cometDMessageHandler.handleCometApplicationRequest(client, message);
	}

	/**
	 * Method called for messages on /events/DEVICE.
	 *
	 * @param client component sending the message
	 * @param message Incomming message
	 */
	public void handleCometDeviceRequest(final ServerSession client, final ServerMessage message) {
		cometDMessageHandler.handleCometDeviceRequest(client, message);
	}

	/**
	 * AbstractService calls this when a handler method throws. The error is passed on to the
	 * message handler, and is dropped without logging if that handler is null.
	 */
	protected void exception(final String method, final ServerSession fromClient, final LocalSession toClient,
			final ServerMessage msg, final Throwable x) {
		if (cometDMessageHandler != null) {
			cometDMessageHandler.handleException(method, fromClient, toClient, msg, x);
		}
	}

	public void init() {
		String context = CHANNEL_PREFIX + "/**";
		log.info("Initializing CometD device controller server");
		// createIfAbsent keeps an existing wildcard channel, so the initializer and its authorizer
		// are added only the first time.
		getBayeux().createIfAbsent(context, new ConfigurableServerChannel.Initializer() {
			public void configureChannel(ConfigurableServerChannel channel) {
				channel.addAuthorizer(new Authorizer() {

					public Result authorize(Operation operation, ChannelId channel, ServerSession session,
							ServerMessage message) {
						// Grants every operation, including create, subscribe and publish, to any
						// session on the matching channels, with no check of the message.
						return Result.grant();
					}
				});
			}
		});
	}

	/**
	 * Publishes from the service's local session, so subscribers of channelName receive the packet
	 * as the message data; the channel is created if needed.
	 */
	public void sendPackage(String channelName, Serializable packet) {
		ClientSessionChannel sessionChannel = getLocalSession().getChannel(channelName);
		sessionChannel.publish(packet);
	}
}
