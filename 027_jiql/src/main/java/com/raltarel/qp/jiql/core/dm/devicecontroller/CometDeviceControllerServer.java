/*
 * Bridges CometD sessions to a DeviceManager. JSON arriving on the init, application and device
 * channels is parsed, commands and events are routed to the device manager, and responses and
 * errors go back through CometDServer. A session must first send an INIT command, which looks up
 * and registers the device, creates or joins a CometDChannel and stores that channel's id on the
 * session. Later commands and events fail with E1340 unless that channel still has sessions.
 * Outgoing events are fanned out through the shared Channels registry, and a device is
 * unregistered once its channel has no sessions left.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceControllerServer;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceUserEvent;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageType;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.core.connection.msg.QPMessage;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CometDeviceControllerServer implements DeviceControllerServer, ServerSession.RemoveListener,
		QPCometDMessageHandler {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(CometDeviceControllerServer.class);
	/**
	 * Base of every outgoing channel name and the fallback reply address when no unit id is known;
	 * unit id "a:b" becomes "/events/a/b".
	 */
	private static final String CHANNEL_PREFIX = "/events/";
	/**
	 * Session attribute key that marks an initialized session; it is written only after INIT fully
	 * succeeds and is read by isValidConnection and removed().
	 */
	private static final String CHANNEL_ID = "channelId";

	private BayeuxServer bayeuxServer;
	private DeviceManager deviceManager;
	private DeviceLookupManager deviceLookupManager;
	/**
	 * Shared by all sessions of this server; per-channel session sets decide whether a device
	 * stays registered.
	 */
	private Channels channels = new Channels();

	/**
	 * Used both to decode incoming JSON and to build every outgoing packet.
	 */
	private BIJSONMessageParser messageParser = new BIJSONMessageParser("JSON");
	/**
	 * Must be set, by init() or the package setter, before any send, since all replies and events
	 * go through it.
	 */
	private CometDServer cometDServer;

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void handleCometApplicationRequest(ServerSession client, ServerMessage message) {
		if (log.isDebugEnabled())
			log.debug("Received message from " + client.getId() + " on APPLICATION channel. Msg: " + message.getJSON());

		String channelName = null;
		try {
			// No unit id is passed to the error handlers below, so error replies for this channel
			// always go to the bare "/events/" name with message id 0.
			channelName = CHANNEL_PREFIX;

			String json = message.getJSON();
			Message msg;
			msg = messageParser.getMessage(json);
			switch (msg.getType()) {
			case EVENT:
				handleApplicationEvent(client, msg);
				break;
			case COMMAND:
				// A null message id is passed, so the response packet for an application command
				// carries no request id.
				handleApplicationCommand(client, null, msg);
				break;
			case ERROR:
				log.error("Failed to handle comet application request from client {} with message {}", client.getId(),
						msg);
				break;
			default:
				break;
			}
		} catch (QException qe) {
			handleQException(client, message, null, null, channelName, qe);
		} catch (Exception notAHandledException) {
			handleNotHandledException(message, null, null, channelName, notAHandledException);
		}
	}

	/**
	 * Turns the "uid" parameter into the device's numeric id through deviceManager.getDevice,
	 * stores it as the command's unit id, then runs the shared validity-checked command path; the
	 * returned uid is not used by the caller.
	 */
	private String handleApplicationCommand(ServerSession client, Serializable msgId, Message msg) throws QException {
		Command command = (Command) msg.getBody();
		String unitId = command.getParameter("uid").toString();
		((QPCommand) command).setUnitId(deviceManager.getDevice(unitId).getId());

		handleCommand(client, command, msgId);
		return unitId;
	}

	/**
	 * Same uid-to-device-id resolution as for commands; the event then goes through the session
	 * validity check in handleEvent.
	 */
	private String handleApplicationEvent(ServerSession client, Message msg) throws QException {
		Event event = (Event) msg.getBody();

		String unitId = event.getParameter("uid").toString();

		((QPEvent) event).setUnitId(deviceManager.getDevice(unitId).getId());

		handleEvent(client, event);
		return unitId;
	}

	@Override
	public void handleCometDeviceRequest(ServerSession client, ServerMessage message) {
		if (log.isDebugEnabled())
			log.debug("Received message from " + client.getId() + " on DEVICE channel. Msg: " + message.getJSON());

		try {
			Message msg = messageParser.getMessage(message.getJSON());
			switch (msg.getType()) {
			case EVENT:
				handleDeviceEvent(client, msg);
				break;
			default: // only events are handled on the device channel
				break;
			}
		} catch (Throwable t) {
			if (log.isWarnEnabled())
				log.warn("Could not handle Device Event {}, message: {}", message.getJSON(), t.getMessage());
		}

	}

	private void handleDeviceEvent(ServerSession client, Message msg) throws QException {
		Event event = (Event) msg.getBody();

		String unitId = event.getParameter("uid").toString();

		((QPEvent) event).setUnitId(deviceManager.getDevice(unitId).getId());

		if (event.getUnitId() == null) {
			log.error("Cannot handle Device EVENT. No 'uid' on message.");
			return;
		}

		// Wrapping in DeviceEvent gives the device manager a device-typed event regardless of the
		// incoming event's own class.
		DeviceEvent deviceEvent = new DeviceEvent(event);
		handleEvent(client, deviceEvent);
	}

	@Override
	public void handleCometInitRequest(ServerSession client, ServerMessage message) {
		if (log.isDebugEnabled())
			log.debug("Received message from " + client.getId() + " on INIT channel. Msg: " + message.getJSON());

		// Declared outside the try so the error handlers can address the reply; if parsing fails
		// both stay null and the error goes to "/events/" with id 0.
		Serializable msgId = null;
		String unitId = null;
		String channelName = null;
		try {
			channelName = CHANNEL_PREFIX;
			Message msg = messageParser.getMessage(message.getJSON());
			// Non-command messages on the init channel are ignored without a reply.
			if (msg.getType() == MessageType.COMMAND) {
				msgId = msg.getId();
				Command command = (Command) msg.getBody();
				unitId = command.getParameter("uid").toString();
				handleInitCommand(client, msgId, command);
			}
		} catch (QException qe) {
			handleQException(client, message, msgId, unitId, channelName, qe);
		} catch (Exception notAHandledException) {
			handleNotHandledException(message, msgId, unitId, channelName, notAHandledException);
		}
	}

	private void handleInitCommand(ServerSession client, Serializable msgId, Command command) throws QException {
		// Any command other than "INIT" raises E1340, which makes handleQException disconnect the
		// client.
		if ("INIT".equals(command.getCommand())) {
			initializeConnection(client, command, msgId);
		} else {
			throw new QException(QExceptionCode.E1340, new String[] { command.toString() });
		}
	}

	private void handleQException(ServerSession client, ServerMessage message, Serializable msgId, String unitId,
			String channelName, QException qe) {
		// A known unit id picks the unit's channel, e.g. "a:b" gives "/events/a/b"; otherwise the
		// caller's channel name is kept.
		channelName = (unitId != null) ? CHANNEL_PREFIX + unitId.replaceAll(":", "/") : channelName;

		log.warn("Could not handle CometD request [{}] : {}", message.getData(), qe.getMessage());

		sendError(msgId, channelName, qe);

		// Only E1340 disconnects the session; other error codes leave it connected.
		if (qe.getErrorCode() == QExceptionCode.E1340.getCode()) {
			client.disconnect();
		}
	}

	private void handleNotHandledException(ServerMessage message, Serializable msgId, String unitId, String channelName,
			Exception notAHandledException) {
		// Unlike the QException path this never disconnects; the exception is wrapped so sendError
		// can encode it.
		channelName = (unitId != null) ? CHANNEL_PREFIX + unitId.replaceAll(":", "/") : channelName;
		Object[] params = { message.getData(), notAHandledException.getMessage() };
		if (log.isDebugEnabled())
			log.debug("Could not handle CometD request [{}] : {}", params, ExceptionUtil.getQStackTrace(notAHandledException));
		else
			log.warn("Could not handle CometD request [{}] : {}", params);
		
		sendError(msgId, channelName, new QException(notAHandledException));
	}

	/**
	 * APPLICATION deliberately falls through to DEVICE; any other event type is dropped without
	 * error.
	 */
	private void handleEvent(ServerSession client, Event event) throws QException {
		if (isValidConnection(client)) {
			switch (event.getEventType()) {
			case APPLICATION:
				// application events are passed on like device events
			case DEVICE:
				deviceManager.handleEvent(event);
				break;
			default:
				break;
			}
		} else {
			throw new QException(QExceptionCode.E1340, new String[] { event.toString() });
		}

	}

	/**
	 * True only when the session carries a channel id, that id maps to exactly one channel, and
	 * that channel still has at least one session.
	 */
	private boolean isValidConnection(ServerSession session) {
		String channelId = (String) session.getAttribute(CHANNEL_ID);
		if (channelId != null) {
			CometDChannel channel = channels.getChannel(channelId);
			return channel != null && channel.isActive();
		}
		return false;
	}

	private void handleCommand(ServerSession client, Command command, Serializable messageId) throws QException {
		if (isValidConnection(client)) {
			Result result = deviceManager.handleCommand(command);
			// The response is addressed to the session id rather than a channel name, so only the
			// requesting client gets it.
			sendPackage(client.getId(),
					messageParser.buildPacket(new QPMessage(messageId, MessageType.RESPONSE, result)));
		} else {
			throw new QException(QExceptionCode.E1340, new String[] { command.toString() });
		}
	}

	/**
	 * Joins the session to its channel before registering so the rollback in finally has a channel
	 * to undo; if any later step throws, the attribute and session are removed and the device is
	 * unregistered when the channel is left empty.
	 */
	private void initializeConnection(ServerSession client, Command command, Serializable messageId)
			throws QException {
		// A failure here happens before any state changes, which is why it sits outside the
		// rollback block.
		Device dc = deviceLookupManager.getDeviceByInitCommand(command);

		// Create or update the CometD channel
		String unitId = (String) command.getParameter("uid");
		String userName = (String) command.getParameter("userName");
		CometDChannel channel = channels.createOrUpdateChannel(client.getId(), unitId, dc.getId(), userName);

		boolean initialized = false;
		try {
			registerWithDeviceManager(command, dc);

			// The INIT response goes to the channel name, so every session on that channel
			// receives it.
			handleInitCommand((QPCommand) command, channel.name, messageId);

			// Set only after the init command succeeded, so isValidConnection stays false for a
			// session whose INIT failed.
			client.setAttribute(CHANNEL_ID, channel.channelId);

			storeRemoteIPForSurfaceApplication(dc.getId());

			// listen for removal of the session
			client.addListener(this);
			initialized = true;
		} finally {
			if (!initialized) {
				client.removeAttribute(CHANNEL_ID);
				channel.removeSession(client.getId());
				if (!channel.isActive()) {
					unregisterDevice(channel.deviceId);
				}
			}
		}
	}

	@Override
	public void handleException(String method, ServerSession fromClient, LocalSession toClient, ServerMessage msg,
			Throwable x) {
		if (log.isDebugEnabled())
			log.debug("CometD client encountered an exception!", x);
	}

	@Override
	public void removed(ServerSession session, boolean timeout) {
		if (log.isDebugEnabled())
			log.debug("CometD client disconnected! ID: " + session.getId());
		String channelId = (String) session.getAttribute(CHANNEL_ID);
		if (channelId != null) {
			CometDChannel channel = channels.removeSession(channelId, session.getId());
			if (log.isDebugEnabled())
				log.debug("Comet Session with ID [" + session.getId() + "] for channel [" + channel.name
						+ "] has disconnected");

			if (!channel.isActive()) {
				unregisterDevice(channel.deviceId);

				if (log.isDebugEnabled())
					log.debug("Channel [" + channel.name + "] was unregistered");
			}
		}
	}

	/**
	 * Device manager failures are only logged; the surface registry entry is removed either way.
	 */
	private void unregisterDevice(Long deviceId) {
		try {
			deviceManager.unRegisterDeviceController(deviceId);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Could not unregister device {} from DeviceManager ", deviceId, ExceptionUtil.getQStackTrace(e));
			else
				log.info("Could not unregister device {} from DeviceManager. Enable debug to retrieve more information : [{}]",
						deviceId, e.getMessage());
		}

		ConnectedSurfaceApplicationRegistry.getInstance().remove(deviceId);
	}

	private void storeRemoteIPForSurfaceApplication(Long deviceId) {
		// Only devices that have a "SURFACE" application get their client address recorded.
		if (deviceManager.hasApplication(deviceId, "SURFACE")) {
			ConnectedSurfaceApplicationRegistry.getInstance().add(deviceId, getIP());
		}
	}

	private String getIP() {
		// Reads the remote address of the request currently being handled by the Bayeux server,
		// using the numeric address when resolved and the host name otherwise.
		InetSocketAddress remoteAddress = bayeuxServer.getContext().getRemoteAddress();
		String clientIP = remoteAddress.getAddress() != null ? remoteAddress.getAddress().getHostAddress()
				: remoteAddress.getHostName();
		String forwardedFor = bayeuxServer.getContext().getHeader("X-FORWARDED-FOR");
		InetAddress peer = remoteAddress.getAddress();
		// the forwarded address is only taken from a proxy running on this host
		if (forwardedFor != null && peer != null && peer.isLoopbackAddress()) {
			// Takes the first entry of a comma-separated header, trimmed; "X, Y" gives "X".
			String forwardedIPAddress = forwardedFor.split(",")[0].trim();

			// A forwarded value that is itself a loopback address is ignored, keeping the peer's
			// address.
			if (!forwardedIPAddress.contains("127.0.0.1") && !forwardedIPAddress.contains("0:0:0:0:0:0:0:1")) {
				clientIP = forwardedIPAddress;
			}
		}
		return clientIP;
	}

	private void sendError(Serializable messageId, String channelName, QException qException) {
		try {
			String jsonExceptionMessage = null;
			// Non-Integer ids, including null, are replaced by 0 in the error message.
			if (messageId instanceof Integer) {
				jsonExceptionMessage = messageParser.buildMessage(qException, (Integer) messageId).toString();
			} else {
				jsonExceptionMessage = messageParser.buildMessage(qException, Integer.valueOf(0)).toString();
			}

			sendPackage(channelName, jsonExceptionMessage);
		} catch (QException e) {
			Object[] params = { qException.getMessage(), channelName, e };
			log.warn("Could not send error message [{}] to client [{}] : {}", params);
		}
	}

	protected final Long registerWithDeviceManager(Command cmd, Device dc) throws QException {

		// Only DeviceController instances are registered with the device manager, with this server
		// as their controller server; other devices just return their id.
		if (dc instanceof DeviceController) {
			if (cmd instanceof QPCommand) {
				((QPCommand) cmd).setUnitId(dc.getId());
			}
			deviceManager.registerDeviceController((DeviceController) dc, this);
		}

		return dc.getId();
	}

	private void handleInitCommand(QPCommand c, String channelName, Serializable messageId) throws QException {
		// INIT is always handled as a DEVICE command regardless of its incoming type.
		c.setCommandType(CommandType.DEVICE);

		log.debug("Received a command: {} ", c);

		Result result = getDeviceManager().handleCommand(c);
		Message resultMessage = new QPMessage(messageId, MessageType.RESPONSE, result);
		Serializable packet = messageParser.buildPacket(resultMessage);

		if (log.isDebugEnabled())
			log.debug("Sending a response: {} ", (Object) result.getResult());

		sendPackage(channelName, packet);
	}

	private void sendPackage(String channelName, Serializable packet) {
		cometDServer.sendPackage(channelName, packet);
	}

	/**
	 * Must run before any message is handled because every send uses cometDServer; it also resets
	 * the surface registry to its default seeds.
	 */
	public void init() {
		this.cometDServer = new CometDServer(bayeuxServer, "eventService", this);
		ConnectedSurfaceApplicationRegistry.getInstance().clear();
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public void setDeviceLookupManager(DeviceLookupManager deviceLookupManager) {
		this.deviceLookupManager = deviceLookupManager;
	}

	public void setBayeuxServer(BayeuxServer bayeuxServer) {
		this.bayeuxServer = bayeuxServer;
	}

	void setCometDServer(CometDServer cometDServer) {
		this.cometDServer = cometDServer;
	}

	@Override
	public void start(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	@Override
	public void stop() {
		// We don't keep any resources.
	}

	@Override
	public Result sendCommand(Long deviceControllerId, Command command) throws QException {
		// Commands cannot be pushed to devices through this server; callers always get E1010.
		throw new QException(QExceptionCode.E1010); // Not supported
	}

	@Override
	public void sendEvent(Long deviceControllerId, Event event) throws QException {
		// User events go to that user's single channel; all other events go to every active
		// channel under the device id.
		if (event instanceof DeviceUserEvent) {
			sendEventToUser(deviceControllerId, ((DeviceUserEvent) event).getUserName(), event);
		} else {
			sendEventToUnit(deviceControllerId, event);
		}
	}

	private void sendEventToUnit(Long deviceControllerId, Event event) throws QException {
		// The lookup is only for the debug line, and any failure in it is swallowed so delivery
		// still proceeds.
		try {
			if (log.isDebugEnabled())
				log.debug("Sending event [{}] to unit {}", event, deviceManager.getDevice(deviceControllerId).getUnit()
						.getUnitId());
		} catch (Throwable t) {
			// Do nothing.
		}

		String channelId = getGlobalChannelId(deviceControllerId);

		// The global set holds the device-wide channel and every user channel of the device, so
		// unit events reach all connected users.
		Set<CometDChannel> channels = this.channels.getChannels(channelId);
		if (channels != null) {
			for (CometDChannel channel : channels) {
				if (channel.isActive()) {
					log.debug("Sending to channel {}", channel.name);
					sendEvent(channel.name, event);
				}
			}
		}
	}

	private void sendEventToUser(Long deviceControllerId, String userName, Event event) throws QException {
		try {
			if (log.isDebugEnabled())
				log.debug("Sending event [{}] to user {} on device {}", new Object[] { event, userName,
						deviceManager.getDevice(deviceControllerId).getUnit().getUnitId() });
		} catch (Throwable t) {
			// Do nothing.
		}

		String channelId = getLocalChannelId(deviceControllerId, userName);
		// Returns null when the id is unknown or maps to more than one channel; in that case the
		// event is dropped silently.
		CometDChannel channel = channels.getChannel(channelId);
		if (channel != null && channel.isActive()) {
			log.debug("Sending to channel {}", channel.name);
			sendEvent(channel.name, event);
		}
	}

	/**
	 * Device 42 gives global id "42".
	 */
	private String getGlobalChannelId(Long deviceId) {
		return deviceId.toString();
	}

	/**
	 * Device 42 and user "u1" give local id "42/u1".
	 */
	private String getLocalChannelId(Long deviceId, String userName) {
		return deviceId + "/" + userName;
	}

	private void sendEvent(String channelAddress, Event event) throws QException {
		Message msg = messageParser.buildMessage(event);
		Serializable packet = messageParser.buildPacket(msg);
		cometDServer.sendPackage(channelAddress, packet);
	}

	/**
	 * Maps channel ids to channel sets. A user channel is stored under both its local id and its
	 * device's global id. CopyOnWriteArraySet lets senders iterate while sessions join and leave.
	 */
	private class Channels {
		private ConcurrentHashMap<String, Set<CometDChannel>> connectedSubscribers = new ConcurrentHashMap<String, Set<CometDChannel>>();

		/**
		 * Returns a channel only when exactly one is stored under the id. A global id holding a
		 * device channel plus a user channel has two entries and yields null with a warning.
		 */
		private CometDChannel getChannel(String channelId) {
			Set<CometDChannel> channels = connectedSubscribers.get(channelId);
			if (channels != null) {
				Iterator<CometDChannel> channelIterator = channels.iterator();
				if (channelIterator.hasNext()) {
					CometDChannel channel = channelIterator.next();
					if (!channelIterator.hasNext()) {
						return channel;
					}
					log.warn("Doubly defined channel id, not supported publicly: {}", channelId);
				}
			}
			return null;
		}

		private Set<CometDChannel> getChannels(String globalChannelId) {
			return connectedSubscribers.get(globalChannelId);
		}

		private String addChannel(CometDChannel channel, String userName) {
			// Without a user only the global entry is made; with a user the channel goes under
			// both ids, and the local id is returned.
			if (userName == null) {
				return addGlobalChannel(channel);
			} else {
				addGlobalChannel(channel);
				return addLocalChannel(channel, userName);
			}
		}

		private String addGlobalChannel(CometDChannel channel) {
			String channelId = getGlobalChannelId(channel.deviceId);
			updateChannels(channel, channelId);
			return channelId;
		}

		private String addLocalChannel(CometDChannel channel, String userName) {
			String channelId = getLocalChannelId(channel.deviceId, userName);
			updateChannels(channel, channelId);
			return channelId;
		}

		/**
		 * putIfAbsent keeps concurrent adders on one shared set; the freshly made set is discarded
		 * when one already exists.
		 */
		private void updateChannels(CometDChannel channel, String channelId) {
			Set<CometDChannel> channels = new CopyOnWriteArraySet<CometDChannel>();
			Set<CometDChannel> previousChannels = connectedSubscribers.putIfAbsent(channelId, channels);
			if (previousChannels != null) {
				channels = previousChannels;
			}
			channels.add(channel);
		}

		/**
		 * Device 42, unit "a:b" and user "u1" give id "42/u1" and name "/events/a/b/u1". An
		 * existing single channel is reused; otherwise a new one is created and indexed. Either
		 * way the session is added.
		 */
		private CometDChannel createOrUpdateChannel(String sessionId, String unitId, Long deviceId, String userName) {
			String channelId;
			if (userName != null) {
				channelId = getLocalChannelId(deviceId, userName);
			} else {
				channelId = getGlobalChannelId(deviceId);
			}

			String channelName = getChannelName(unitId, userName);

			CometDChannel channel = getChannel(channelId);
			if (channel == null) {
				channel = new CometDChannel(channelId, channelName, deviceId);
				addChannel(channel, userName);
			}

			channel.addSession(sessionId);

			return channel;
		}

		private String getChannelName(String unitId, String userName) {
			String channelName = CHANNEL_PREFIX + unitId.replaceAll(":", "/");
			if (userName != null) {
				channelName += "/" + userName;
			}
			return channelName;
		}

		private CometDChannel removeSession(String channelId, String sessionId) {
			CometDChannel channel = getChannel(channelId);
			if (channel == null) {
				// A global id may also hold user channels; take the channel that owns the id.
				Set<CometDChannel> candidates = getChannels(channelId);
				if (candidates != null) {
					for (CometDChannel candidate : candidates) {
						if (candidate.channelId.equals(channelId)) {
							channel = candidate;
						}
					}
				}
			}
			// The session is removed from the channel object that was found, and that channel is
			// returned so the caller can check whether it is still active.
			channel.removeSession(sessionId);
			return channel;
		}
	}

	/**
	 * A named outgoing channel tied to one device, together with the ids of the sessions using it.
	 * Equality and hash use only the name, so sets treat channels with the same name as one.
	 */
	private class CometDChannel {
		private final String channelId;
		private final Set<String> sessionIds = new CopyOnWriteArraySet<String>();
		private final String name;
		private final Long deviceId;

		private CometDChannel(String channelId, String channelName, Long deviceId) {
			this.channelId = channelId;
			this.name = channelName;
			this.deviceId = deviceId;
		}

		private void addSession(String sessionId) {
			sessionIds.add(sessionId);
		}

		private void removeSession(String sessionId) {
			sessionIds.remove(sessionId);
		}

		/**
		 * A channel is active while at least one session is joined; the device stays registered
		 * only as long as that holds.
		 */
		private boolean isActive() {
			return !sessionIds.isEmpty();
		}

		@Override
		public boolean equals(Object o) {
			CometDChannel that = (CometDChannel) o;
			return name.equals(that.name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

	}

}
