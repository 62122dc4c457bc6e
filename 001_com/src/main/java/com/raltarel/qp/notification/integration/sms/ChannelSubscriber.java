/*
 * Keeps a CometD long-polling connection to an event host for a set of branch prefixes, and passes
 * branch notification events on to an EventHandler. The constructor builds the HTTP client and the
 * client session and derives one channel name per branch, but nothing is sent until connect()
 * starts a handshake. When a successful handshake reply reaches onMessage, it publishes one INIT
 * command per branch and subscribes to every branch channel. The same listener receives both meta
 * messages and branch data. A RESET event on a branch channel triggers checkConnection(), which
 * unsubscribes, disconnects and handshakes again.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.EventHandler;
import com.raltarel.qp.notification.integration.eventhost.EventHostClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSubscriber implements ClientSessionChannel.MessageListener {
    private Logger log = LoggerFactory.getLogger(ChannelSubscriber.class);
    /**
     * Used only to tag log lines, so output from several subscribers can be told apart.
     */
    protected int instanceId = 0;
    private String orchestraURL;
    /**
     * When true, the full JSON of each meta message is added to its debug line; with debug logging
     * on, each data message is also logged in full.
     */
    protected boolean isVerbose;
    private EventHostClient client;
    private HttpClient httpClient;
    /**
     * Filled by setupChannels in the same order as branches, with one entry per prefix; subscribe
     * and unsubscribe walk it.
     */
    private String[] channels;
    private String[] branches;
    private EventHandler eventHandler = new EventHandler();
    private Map<String, String> keysMap;
    /**
     * Key in a data message's payload under which the embedded event object sits; a payload
     * without it is ignored.
     */
    public static final String E = "E";

    /**
     * Presence of this key in the embedded event sends it to the EventHandler instead of the RESET
     * check.
     */
    private static final String JSON_PARAMETERS_KEY = "prm";
    /**
     * Key of the event name, which is read to detect RESET events.
     */
    private static final String JSON_EVENT_KEY = "evnt";

    public ChannelSubscriber(String orchestraURL, String[] branchPrefixes, boolean isVerbose, int instance) {

        this.orchestraURL = orchestraURL;
        this.isVerbose = isVerbose;
        this.instanceId = instance;
        this.branches = branchPrefixes;
        log.debug("Creating a http client for to listen branches {}. Subscriber instance id : {} ", Arrays.toString(branchPrefixes), instanceId);
        // The SslContextFactory lets the client reach https URLs as well as plain http.
        httpClient = new HttpClient(new SslContextFactory());

        setupChannels();

    }

    /**
     * Starts the HTTP client, creates the session over long polling, registers this listener on
     * the six meta channels and fills channels. If the client fails to start, this is only logged,
     * so construction still finishes.
     */
    private void setupChannels() {
        try {
            httpClient.start();
        } catch (Exception e) {
            log.info("Error ('{}') while starting http client in subscriber id: {} ", e.getMessage(), instanceId);
        }
        Map<String, Object> options = new HashMap<String, Object>();

        LongPollingTransport longPollingTransport = new LongPollingTransport(options, httpClient);
        client = new EventHostClient(orchestraURL, longPollingTransport);
        // Listeners are registered before any handshake so that the handshake reply reaches
        // onMessage, which is what drives init and subscribe.
        client.getChannel(Channel.META).addListener(this);
        client.getChannel(Channel.META_HANDSHAKE).addListener(this);
        client.getChannel(Channel.META_CONNECT).addListener(this);
        client.getChannel(Channel.META_SUBSCRIBE).addListener(this);
        client.getChannel(Channel.META_UNSUBSCRIBE).addListener(this);
        client.getChannel(Channel.META_DISCONNECT).addListener(this);

        // For prefix "b1" the channel is "/events/b1/NotificationUnit"; an empty branches array
        // gives no channels, and subscribe then does nothing.
        channels = new String[branches.length];
        for (int i = 0; i < branches.length; i++) {
            String channelName = "/events/" + branches[i] + "/NotificationUnit";
            channels[i] = channelName;
        }
    }

    /**
     * Publishes an INIT command on the event host for the notification unit of each branch.
     */
    public void init() {
        log.debug("Initializing channel subscriber with instance id : {} ", instanceId);
        // Publishes once per branch, always to /events/INIT; the uid joins the branch prefix with
        // NotificationUnit, for example "b1:NotificationUnit".
        for (int i = 0; i < branches.length; i++) {
            Map<String, Object> data = new HashMap<String, Object>();
            Map<String, Object> cData = new HashMap<String, Object>();
            Map<String, Object> paramData = new HashMap<String, Object>();
            data.put("M", "C");
            data.put("N", "0");
            String uid = branches[i] + ":NotificationUnit";
            paramData.put("uid", uid);
            paramData.put("type", 66);
            paramData.put("encoding", "QP_JSON");
            cData.put("CMD", "INIT");
            cData.put("TGT", "CFT");
            cData.put("PRM", paramData);
            data.put("C", cData);
            ClientSessionChannel channel = client.getChannel("/events/INIT");
            channel.publish(data);
        }
    }

    /**
     * Called from onMessage after a successful handshake. An exception on one channel ends the
     * loop at that channel and is only logged.
     */
    private void subscribe() {
        try {
            for (int i = 0; i < channels.length; i++) {
                String channelName = channels[i];
                log.debug("Subscribing to channel: {} from subscriber Id : {}", channelName, instanceId);
                client.getChannel(channelName).subscribe(this);
            }

        } catch (Exception e) {
            log.info("Error ('{}') while subscribing to channel from subscriber id : {}", e.getMessage(), instanceId);
        }
    }

    /**
     * Runs from disconnect while the session is still open; as in subscribe, an exception ends the
     * loop and is logged.
     */
    private void unsubscribe() {
        try {
            for (int i = 0; i < channels.length; i++) {
                String channelName = channels[i];
                log.debug("Unsubscribing from channel by subscriber id, {} :{}", channelName, instanceId);
                client.getChannel(channelName).unsubscribe(this);
            }
        } catch (Exception e) {
            log.info("Error ('{}') while unsubscribing ", e.getMessage());
        }

    }

    /**
     * Only starts the handshake; the subscriptions follow when the handshake reply arrives in
     * onMessage.
     */
    public void connect() {

        try {
            log.debug("Connecting to server: {} from subscriber id: {} ", orchestraURL, instanceId);
            client.handshake();
        } catch (Exception e) {
            log.info("Error ('{}') while connecting to channel from channel id: {} ", e.getMessage(), instanceId);
        }
    }

    public void disconnect() {

        try {
            unsubscribe();
            log.debug("Disconnecting from server: {} by subscriber with id {}", orchestraURL, instanceId);
            client.disconnect();
            // Waits up to 1000 ms for the DISCONNECTED state; the result is not checked, so the
            // method returns after the timeout either way.
            client.waitFor(1000, BayeuxClient.State.DISCONNECTED);
        } catch (Exception e) {
            log.info("Error ('{}') while disconnecting channel by subscriber :{}", e.getMessage(), instanceId);
        }
    }

    /**
     * Because connect only handshakes, the subscriptions are renewed through the handshake branch
     * of onMessage.
     */
    public void checkConnection() {
        disconnect();
        log.info("Disconnect web socket connection");
        connect();
        log.info("Establish web socket connection");
    }

    /**
     * Meta messages are matched by exact channel name and only logged, except a successful
     * handshake, which runs init and then subscribe. Any other message is treated as branch data.
     * A JSONException, including a missing "data" field or event name, is logged and the message
     * is dropped.
     */
    public void onMessage(ClientSessionChannel channel, Message message) {
        String channelName = message.getChannel();
        try {
            String result = message.getJSON();
            // Parsed before the channel checks so that the subscribe and unsubscribe branches can
            // read the "subscription" field.
            JSONObject messageJSON = new JSONObject(result);

            if (channelName.equals(Channel.META)) {
                log.debug("Received META event{} to  subscriber : {}", (isVerbose ? " | " + result : ""), instanceId);
                return;
            }
            if (channelName.equals(Channel.META_HANDSHAKE)) {
                if (message.isSuccessful()) {
                    log.debug("Handshake successful{} ", (isVerbose ? " | " + result : ""));
                    // init runs before subscribe, so the INIT commands are published before the
                    // branch subscriptions are requested.
                    init();
                    subscribe();
                } else {
                    log.debug("Handshake FAILED{}", (isVerbose ? " | " + result : ""));
                }
                return;
            }
            if (channelName.equals(Channel.META_CONNECT)) {
                if (message.isSuccessful()) {
                    log.debug("Recieved connection confirmed{} to subscriber id : {}", (isVerbose ? " | " + result : ""), instanceId);
                } else {
                    log.debug("Recieved connection FAILED{} to subscriber id : {}", (isVerbose ? " | " + result : ""), instanceId);
                }
                return;
            }
            if (channelName.equals(Channel.META_SUBSCRIBE)) {
                if (log.isDebugEnabled()) {
                    if (message.isSuccessful()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Subscription confirmed to: {}{} , in subscriber id : {}", messageJSON.getString("subscription"), (isVerbose ? " | " + result : ""), instanceId);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Subscription FAILED to: {}{} , in subscriber id : {}", messageJSON.getString("subscription"), (isVerbose ? " | " + result : ""), instanceId);
                        }
                    }
                }
                return;
            }
            if (channelName.equals(Channel.META_UNSUBSCRIBE)) {
                if (log.isDebugEnabled()) {
                    if (message.isSuccessful()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unsubscription confirmed from: {}{} , in subscriber id : {}", messageJSON.getString("subscription"), (isVerbose ? " | " + result : ""), instanceId);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Unsubscription FAILED from: {}{} , in subscriber id : {}", messageJSON.getString("subscription"), (isVerbose ? " | " + result : ""), instanceId);
                        }
                    }
                }
                return;
            }
            if (channelName.equals(Channel.META_DISCONNECT)) {
                if (message.isSuccessful()) {
                    log.debug("Disconnect confirmed{} in subscriber id : {}", (isVerbose ? " | " + result : ""), instanceId);
                } else {
                    log.debug("Disconnect FAILED{} in subscriber id : {}", (isVerbose ? " | " + result : ""), instanceId);
                }
                return;
            }
            if (isVerbose && log.isDebugEnabled()) {
                log.debug("Received message from: {}, in subscriber : {} , url: {}", channelName, instanceId, orchestraURL);
                log.debug(messageJSON.toString());
            }

            // The "data" field holds a JSON string, which has to be parsed a second time to reach
            // the embedded event.
            JSONObject data = new JSONObject(messageJSON.getString("data"));
            if (!data.has(E)) {
                return;
            }
            JSONObject jsonEvent = data.getJSONObject(E);
            log.debug("Embedded Cometd event : " + jsonEvent.toString());
            // An event with parameters goes to the EventHandler with the parameter key, the
            // event-name key and "ts", and is never checked for RESET.
            if (jsonEvent.has(JSON_PARAMETERS_KEY)) {
                eventHandler.handleEvent(jsonEvent, JSON_PARAMETERS_KEY, JSON_EVENT_KEY, "ts");
                return;
            }
            String eventName = jsonEvent.getString(JSON_EVENT_KEY);
            // Any name that contains RESET, not only one equal to it, triggers a full reconnect
            // from inside this listener callback.
            if (eventName.contains("RESET")) {
                log.debug("Received a Reset event. Reconnecting to the branch ");
                checkConnection();
            }
        } catch (JSONException jsonException) {
            log.info(jsonException.toString());
        }
    }
}
