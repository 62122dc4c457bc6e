/*
 * Base for connection managers that reach a central server over a WebSocket. Subclasses supply
 * configuration values, the central-agent flag, the SSLContext and the heartbeat timeout, and from
 * these the base picks ws or wss, the matching port and the connection URI. A command is matched
 * to its response by a token made from the channel id and a sequence number. addResponseObserver
 * registers a ResponseObserver under that token and runs it on the shared pool.
 * waitAndHandleResponse then blocks on the returned future for up to connectionTimeout, and it
 * removes the observer from the registry whenever the wait fails.
 */
package com.raltarel.qp.core.connection;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListenerResolver;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.common.websocket.WebSocketCallbackBean;
import com.raltarel.qp.core.agent.CommandToken;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.core.registry.CommandHandlerRegistryBean;
import com.raltarel.qp.core.registry.EventListenerRegistryBean;
import com.raltarel.qp.core.registry.ResponseListenerRegistryBean;
import com.raltarel.qp.core.resolver.ResponseObserver;
import com.raltarel.qp.core.websocket.WebSocketConnectionBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConnectionManager implements ConnectionManager {

	private final Logger log = LoggerFactory.getLogger(BaseConnectionManager.class);

	protected static final int DEFAULT_THREAD_POOL_SIZE = 20;
	public static final String JIQL_CM_THREAD_POOL_SIZE = "jiql.cm.threadPoolSize";

	public static final String DEFAULT_WEB_SOCKET_PROTOCOL = "ws";
	public static final String SECURE_WEB_SOCKET_PROTOCOL = "wss";

	private String qpChannelId;

	private WebSocketConnectionBean webSocketConnectionBean;

	/**
	 * The default parser is built with the "BSON" argument, and setMessageParser can replace it.
	 */
	private MessageParser messageParser = new BIJSONMessageParser("BSON");

	private static final int COMMAND_SEQUENCE_NUMBER_START = 1;

	/**
	 * Numbering starts at 1 because incrementAndGetCommandSequenceNumber returns the value from
	 * before the increment, so the first call yields 1.
	 */
	private AtomicInteger commandSequenceNumber = new AtomicInteger(COMMAND_SEQUENCE_NUMBER_START);

	/**
	 * The default is 60,000 ms. It bounds the future.get wait and, plus 500 ms, is also handed to
	 * each ResponseObserver.
	 */
	private long connectionTimeout = 60 * 1000L;

	/**
	 * This field initializer calls the overridable getThreadPoolSize during construction, before a
	 * subclass's own fields are set, so an override must not depend on subclass instance state.
	 */
	protected ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(//
			getThreadPoolSize(), ThreadPoolUtil.getNamedThreadFactory("qm-connection-base"));

	private CommandHandlerRegistryBean commandHandlerRegistryBean = new CommandHandlerRegistryBean();
	private EventListenerRegistryBean eventListenerRegistryBean = new EventListenerRegistryBean();
	private ResponseListenerRegistryBean responseListenerRegistryBean = new ResponseListenerRegistryBean();

	protected int getThreadPoolSize() {
		return DEFAULT_THREAD_POOL_SIZE;
	}

	@Override
	public void sendEvent(Event event) throws QException {
		sendEvent(null, event);
	}

	@Override
	public Result sendCommand(Command command) throws QException {
		return sendCommand(null, command);
	}

	protected abstract SSLContext getSSLContext();

	protected abstract long getHeartbeatTimeoutMilliseconds();

	/**
	 * Creates a WebSocketConnectionBean with default protocol if secure protocol was not set, otherwise it creates
	 * WebSocketConnectionBean with secure protocol.
	 * 
	 * @param connectionUri
	 * @param webSocketCallback
	 * @return WebSocketConnectionBean
	 */
	protected WebSocketConnectionBean createWebSocketConnectionBean(URI connectionUri,
			WebSocketCallbackBean webSocketCallback) {
		// Only the secure branch asks the subclass for an SSLContext, so getSSLContext is never
		// called when wss is off.
		if (isWebSocketSecureEnabled()) {
			log.debug("Setting up WebSocket secured connection");
			SSLContext sslContext = getSSLContext();
			return new WebSocketConnectionBean(connectionUri, getHeartbeatTimeoutMilliseconds(), webSocketCallback,
					getQpChannelId(), sslContext);
		}
		log.debug("Setting up WebSocket connection");
		return new WebSocketConnectionBean(connectionUri, getHeartbeatTimeoutMilliseconds(), webSocketCallback,
				getQpChannelId());
	}

	/**
	 * A value of "8443" returns 8443. Values "0", "70000", "abc" or a null value (parseInt throws
	 * NumberFormatException on null) all raise E1363 with the property name and the raw value.
	 */
	protected int getOrchestraPort(String propertyName) throws QException {
		String portSetting = getConfigurationValue(propertyName);
		try {
			int port = Integer.parseInt(portSetting);
			if (port < 1 || port > 65535) {
				throw new QException(QExceptionCode.E1363, //
						new String[] { propertyName, portSetting });
			}
			return port;
		} catch (NumberFormatException e) {
			throw new QException(QExceptionCode.E1363, //
					new String[] { propertyName, portSetting });
		}
	}

	public String getWebSocketProtocol() {
		if (isWebSocketSecureEnabled()) {
			return SECURE_WEB_SOCKET_PROTOCOL;
		}
		return DEFAULT_WEB_SOCKET_PROTOCOL;
	}

	public int getCentralPort() throws QException {
		if (isWebSocketSecureEnabled()) {
			// The secure and plain ports are read from different properties, so each must be set
			// for the mode in use.
			return getOrchestraPort("central.websocket.secure.port");
		} else {
			return getOrchestraPort("central.websocket.port");
		}
	}

	protected URI buildConnectionUri(String orchestraHost, int orchestraPort) throws QException {
		String webSocketProtocol = getWebSocketProtocol();
		StringBuilder url = new StringBuilder(webSocketProtocol);
		url.append("://").append(orchestraHost).append(':').append(orchestraPort).append("/wsCentral");

		log.debug("Using WebSocket URI [{}]", url.toString());

		try {
			return new URI(url.toString());
		} catch (URISyntaxException e) {
			throw new QException(QExceptionCode.E1363, //
					new String[] { "host/port/contextPath", url.toString() });
		}

	}

	protected boolean isWebSocketSecureEnabled() {
		// A central agent always uses plain ws, whatever the secure setting says.
		if (isCentralAgent()) {
			return false;
		}
		String webSocketSecureEnabled = getCentralWebsocketSecureSettingValue();
		// parseBoolean returns true only for "true" in any case, so a null, missing or misspelled
		// setting means plain ws. The helper trims first, so " true " still counts.
		return Boolean.parseBoolean(webSocketSecureEnabled);
	}

	private String getCentralWebsocketSecureSettingValue() {
		// Surrounding whitespace is trimmed here so that parseBoolean in isWebSocketSecureEnabled
		// accepts padded values.
		String setting = getConfigurationValue("central.websocket.secure");
		if (setting != null) {
			setting = setting.trim();
		}
		return setting;
	}

	protected abstract String getConfigurationValue(String propertyName);

	protected abstract boolean isCentralAgent();

	protected CommandToken generateCommandToken(Integer commandSequenceNumber) throws QException {
		return new CommandToken(getQpChannelId(), commandSequenceNumber);
	}

	/**
	 * Adds a response observer for command/message with specific token
	 * 
	 * @param commandToken
	 * @param commandName
	 * @return future of the submitted response observer
	 */
	protected Future<Serializable> addResponseObserver(CommandToken commandToken, String commandName) {
		if (log.isDebugEnabled()) {
			log.debug("Adding response observer {} for command/message {}", commandToken.getTokenId(), commandName);
		}
		// The observer is given connectionTimeout plus 500 ms, slightly longer than the wait in
		// waitAndHandleResponse.
		ResponseObserver responseObserver = new ResponseObserver(connectionTimeout + 500L);
		// Registration under the token happens before the task is submitted, so the observer is
		// already in the registry once the future exists.
		getResponseListenerRegistryBean().addObserver(commandToken, responseObserver);

		// Every pending observer occupies a task on the shared pool, which has 20 threads by
		// default.
		return threadPool.submit(responseObserver);
	}

	/**
	 * Handle waits for result of submitted task and gets result and handles the result received - i.e casting for
	 * command response or throwing an exception. Will be blocked from here until a result or exception is thrown
	 * 
	 * @param commandToken the token to use when waiting for the response
	 * @param future the future of the response observer to wait on
	 * @return QPResult response from call
	 * @throws QException If an exception was received as part of the result or a timeout occoured on the waiting thread
	 */
	protected QPResult waitAndHandleResponse(CommandToken commandToken, Future<Serializable> future) throws QException {
		String tokenId = commandToken.getTokenId();
		try {
			// This blocks the calling thread for at most connectionTimeout milliseconds. On
			// success the observer is not removed here.
			Serializable result = future.get(connectionTimeout, TimeUnit.MILLISECONDS);
			return handleResponse(result);
		} catch (ExecutionException e) {
			logExecutionException(tokenId, e);
			// The observer is removed on every failure path so the registry does not keep entries
			// for abandoned tokens.
			getResponseListenerRegistryBean().removeObserver(commandToken);
			throw new QException("QPCore", QExceptionCode.E3102, new String[] { tokenId });
		} catch (TimeoutException | InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug("Timeout waiting for token: {} ", tokenId, e);
			} else {
				log.error("Timeout waiting for token: {} ", tokenId, e.getMessage());

			}
			// Both branches remove the observer in the same way, so timeout and interruption end
			// identically for the registry.
			if (e instanceof TimeoutException) {
				getResponseListenerRegistryBean().removeObserver(commandToken);
			} else {
				// InterruptedException
				getResponseListenerRegistryBean().removeObserver(commandToken);
			}
			throw new QException("QPCore", QExceptionCode.E3102, new String[] { tokenId });
		} catch (Exception e) {
			log.error("Error waiting for token: {}", tokenId, e.getMessage());
			getResponseListenerRegistryBean().removeObserver(commandToken);
			throw e;
		}
	}

	private void logExecutionException(String tokenId, ExecutionException e) {
		log.error("ExecutionException when waiting for response. Token: {}", tokenId, e);
	}

	private QPResult handleResponse(Serializable result) throws QException {
		if (result instanceof Result) {
			// Any Result is cast to QPResult, so a Result of another class throws
			// ClassCastException, which waitAndHandleResponse handles by removing the observer and
			// rethrowing.
			return (QPResult) result;
		} else if (result instanceof QException) {
			// A QException delivered as the response payload is rethrown to the caller of
			// waitAndHandleResponse.
			throw (QException) result;
		} else {
			// A null result fails here with NullPointerException on getClass. Any other non-null
			// type is wrapped in a new QPResult.
			log.warn("Unexpected result class from Future : " + result.getClass());
			return new QPResult(result);
		}
	}

	/**
	 * Register a EventListener
	 * 
	 * @param event Specifies the event interested in.
	 * @param resolver Specifies the receiver of that event.
	 */
	@Override
	public void registerEventListener(String event, EventListenerResolver resolver) {
		getEventListenerRegistryBean().registerEventListener(event, resolver);
	}

	/**
	 * Set timeout for commands.
	 * 
	 * @param timeoutMs Specifies the timeout.
	 */
	@Override
	public void setTimeoutMillis(long timeoutMs) {
		this.connectionTimeout = timeoutMs;
	}

	@Override
	public long getTimeoutMillis() {
		return connectionTimeout;
	}

	/**
	 * Initialize the connection manager
	 * 
	 * @throws QException
	 */
	@Override
	public void initializeConnection() throws QException {
		// Subclasses must override this method, because the base version always throws the
		// unchecked QRuntimeException.
		throw new QRuntimeException("Not implemented, please override in subclass");
	}

	//
	// getters/setters below
	//
	public int incrementAndGetCommandSequenceNumber() {
		// If the counter has dropped below 1, for example after wrapping past Integer.MAX_VALUE
		// into negative values, numbering restarts at 1.
		if (commandSequenceNumber.get() < 1) {
			commandSequenceNumber.set(COMMAND_SEQUENCE_NUMBER_START);
		}
		// This returns the current value and then advances it, so successive calls yield 1, 2, 3
		// and so on.
		return commandSequenceNumber.getAndIncrement();
	}

	public void setCommandSequenceNumber(int sequenceNumber) {
		// Non-positive values are replaced by 1, so 0 or -5 both reset the sequence to 1.
		sequenceNumber = (sequenceNumber > 0) ? sequenceNumber : COMMAND_SEQUENCE_NUMBER_START;
		commandSequenceNumber.set(sequenceNumber);
	}

	public String getQpChannelId() {
		return qpChannelId;
	}

	public void setQpChannelId(String qpChannelId) {
		this.qpChannelId = qpChannelId;
	}

	public WebSocketConnectionBean getWebSocketConnectionBean() {
		return webSocketConnectionBean;
	}

	public void setWebSocketConnectionBean(WebSocketConnectionBean webSocketConnectionBean) {
		this.webSocketConnectionBean = webSocketConnectionBean;
	}

	public void setMessageParser(MessageParser messageParser) {
		this.messageParser = messageParser;
	}

	public MessageParser getMessageParser() {
		return messageParser;
	}

	@Override
	public CommandHandlerRegistryBean getCommandHandlerRegistryBean() {
		return commandHandlerRegistryBean;
	}

	@Override
	public EventListenerRegistryBean getEventListenerRegistryBean() {
		return eventListenerRegistryBean;
	}

	@Override
	public ResponseListenerRegistryBean getResponseListenerRegistryBean() {
		return responseListenerRegistryBean;
	}
}
