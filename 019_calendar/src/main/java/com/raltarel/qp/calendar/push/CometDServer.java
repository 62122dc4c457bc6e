/*
 * Pushes calendar events to CometD subscribers by turning each event into a JSON-ready map and
 * publishing it from one local server session named calendar. The calls must come in order: the
 * servlet context starts the listener, which stores itself as a context attribute, and then
 * setBayeuxServer must run before any event method, because publishing uses both the server and
 * the session it creates.
 */
package com.raltarel.qp.calendar.push;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.push.event.Event;

import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;

/**
 * Publishes calendar events to CometD clients: every appointment event on /events/appointments,
 * and events of one resource also on /events/resources/{resourceId}. As a context listener it
 * publishes itself under its class name, where Initializer picks it up and hands it the
 * BayeuxServer.
 */
public class CometDServer implements ServletContextListener {

	public static final String CHANNEL_PREFIX = "/events";
	public static final String APPOINTMENT_CHANNEL = CHANNEL_PREFIX + "/appointments";
	public static final String RESOURCE_CHANNEL_PREFIX = CHANNEL_PREFIX + "/resources/";

	private final ObjectMapper om = new ObjectMapper();
	private BayeuxServer bayeuxServer;
	private LocalSession session;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		sce.getServletContext().setAttribute(CometDServer.class.getName(), this);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		sce.getServletContext().removeAttribute(CometDServer.class.getName());
	}

	public void setBayeuxServer(BayeuxServer bayeuxServer) {
		this.bayeuxServer = bayeuxServer;
		this.session = bayeuxServer.newLocalSession("calendar");
		// The local session must complete its handshake before it can publish, so the handshake
		// runs once here rather than per event.
		this.session.handshake();
	}

	public void onAppointmentEvent(Event event) {
		publish(APPOINTMENT_CHANNEL, event);
	}

	public void onResourceEvent(Event event, Long resourceId) {
		// Example: resource id 42 publishes on /events/resources/42.
		publish(RESOURCE_CHANNEL_PREFIX + resourceId, event);
	}

	/**
	 * The event goes out as a JSON object of its properties, eventType included.
	 */
	private void publish(String channelName, Event event) {
		// Creating the channel first means getChannel returns a channel even when no client has
		// subscribed yet.
		bayeuxServer.createIfAbsent(channelName);
		ServerChannel channel = bayeuxServer.getChannel(channelName);
		channel.publish(session, om.convertValue(event, Map.class), null);
	}
}
