/*
 * Opens a client WebSocket connection over Netty 3 and passes its traffic to a callback bean.
 * connect builds a version-13 handshaker with custom headers and sets up a bootstrap whose
 * pipeline has an optional SSL handler, then HTTP decoding, aggregation and encoding, then the
 * inner handler. It then blocks the caller on a lock and condition until the handler finishes the
 * handshake or ten seconds pass. Once the handshake is done, received frames go to the callback
 * and a read-timeout handler is added, so inactivity raises a disconnect event. send encodes
 * Message objects with the parser as text or binary frames, and the connecting thread and the
 * Netty worker both take the handshake lock before they touch the handshaker.
 */
package com.raltarel.qp.core.websocket;

import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.common.websocket.WebSocketCallbackBean;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.provider.certpath.SunCertPathBuilderException;
import sun.security.validator.ValidatorException;

public class WebSocketConnectionBean {

	private static final Logger log = LoggerFactory.getLogger(WebSocketConnectionBean.class);

	/**
	 * Default inactivity limit of 90 seconds; both constructors overwrite heartbeatTimeoutMs with
	 * their argument.
	 */
	private static final long DEFAULT_READ_TIMEOUT_MS = 90000;

	private long heartbeatTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
	private URI url;
	private ClientBootstrap bootstrap;
	/**
	 * Kept so cleanup can release its timer; it stays null until the first frame arrives on a
	 * channel that gets the handler.
	 */
	private ReadTimeoutHandler heartbeatTimeoutHandler;
	private WebSocketCallbackBean callback;
	/**
	 * Channel of the latest connect attempt; the handler compares event channels to it by identity
	 * to ignore events from earlier connections.
	 */
	private Channel channel;
	/**
	 * Set by connect and cleared by cleanup, so after a disconnect isConnected reports "Handshaker
	 * is null".
	 */
	private WebSocketClientHandshaker handshaker;
	/**
	 * Lets the inner handler pass the outer instance to the callback.
	 */
	private WebSocketConnectionBean self = this;
	private String channelId;
	private SSLHandlerFactory sslHandlerFactory;

	/**
	 * Handles handshake waiting. See WebSocketClientHandler for unlocking and signalling.
	 */
	final Lock handshakeLock = new ReentrantLock();
	/**
	 * Signalled by the handler after finishHandshake runs, waking performHandshake; both sides
	 * must hold handshakeLock to use it.
	 */
	final Condition handshakeFinished = handshakeLock.newCondition();
	/**
	 * Its isBinaryEncoding decides in createWebSocketFrame whether packets are sent as binary or
	 * text frames.
	 */
	private MessageParser messageParser = new BIJSONMessageParser();

	/**
	 * Leaves sslHandlerFactory null, so the pipeline gets no SSL handler whatever the URI scheme
	 * is.
	 */
	public WebSocketConnectionBean(URI connectionURI, long heartbeatTimeoutMs, WebSocketCallbackBean callback,
			String channelId) {
		this.url = connectionURI;
		this.heartbeatTimeoutMs = heartbeatTimeoutMs;
		this.callback = callback;
		this.channelId = channelId;
	}

	public WebSocketConnectionBean(URI connectionURI, long heartbeatTimeoutMs, WebSocketCallbackBean callback,
			String channelId, SSLContext sslContext) {
		this(connectionURI, heartbeatTimeoutMs, callback, channelId);

		// A null sslContext gives the same state as the four-argument constructor.
		this.sslHandlerFactory = getSslHandlerFactory(sslContext);
	}

	private SSLHandlerFactory getSslHandlerFactory(SSLContext sslContext) {
		if (sslContext != null) {
			return new SSLHandlerFactory(sslContext);
		} else {
			return null;
		}
	}

	/**
	 * Returns true only when the TCP connect succeeds and the handshake completes within ten
	 * seconds. A URISyntaxException is rethrown as QRuntimeException; any other exception,
	 * including the unsupported-scheme IllegalArgumentException, is logged and yields false.
	 */
	public boolean connect(String channelId, String version) {

		try {
			log.debug("Connecting");
			Map<String, String> connectHeaders = getCustomConnectHeaders(channelId, version);

			// Built before connecting because the pipeline factory reads this field when
			// bootstrap.connect creates the channel inside performHandshake.
			this.handshaker = (new WebSocketClientHandshakerFactory()).newHandshaker(url, WebSocketVersion.V13, "qmb",
					false, connectHeaders);
			createConnection(url);

			log.debug("connection created");
			boolean isHandshakeSuccessful = performHandshake();
			log.debug("Connect result : " + Boolean.toString(isHandshakeSuccessful));
			return isHandshakeSuccessful;
		} catch (URISyntaxException e) {
			throw new QRuntimeException(e.getMessage());
		} catch (Exception e) {
			log.debug("Exception while attempting to connect : {}", e.getMessage());
			if (e.getCause() != null) {
				log.debug("Nested exception is : {}", e.getCause().getMessage());
			}

			return false;
		}
	}

	/**
	 * The channelId argument goes only into this header; the field of the same name decides
	 * heartbeat handling.
	 */
	private Map<String, String> getCustomConnectHeaders(String channelId, String version) {
		Map<String, String> map = new HashMap<>();
		map.put("qp.channel.id", channelId);
		map.put("qp.client.version", version);
		return map;
	}

	/**
	 * Each call creates new boss and worker cached pools, which are shut down only through
	 * bootstrap.releaseExternalResources, as done on a failed connect and in cleanup.
	 */
	private void createConnection(URI url) {

		String protocol = url.getScheme();

		if (!isValidProtocol(protocol)) {
			throw new IllegalArgumentException("Unsupported protocol: " + protocol);
		}

		NioClientSocketChannelFactory socketChannelFactory = new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("wsc-netty-boss")),
				Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("wsc-netty-worker")));

		this.bootstrap = new ClientBootstrap(socketChannelFactory);

		setPipelineFactory(bootstrap);
	}

	/**
	 * A URI without a scheme gives null here; the resulting NullPointerException is caught in
	 * connect, which returns false.
	 */
	private boolean isValidProtocol(String protocol) {
		return protocol.equals("ws") || protocol.equals("wss");
	}

	private void setPipelineFactory(ClientBootstrap bootstrap) {
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {

				// Runs once per channel, so each connection gets new handler instances. SSL comes
				// first so the HTTP codecs see plaintext.
				ChannelPipeline pipeline = Channels.pipeline();
				if (isSSLConfigured()) {
					pipeline.addLast("ssl", sslHandlerFactory.getClientSSLHandlerWithTLSSupportOnly());
				}

				pipeline.addLast("decoder", new HttpResponseDecoder());

				// Chunked responses of up to 1048576 bytes are merged into a single HttpResponse,
				// the form that finishHandshake receives.
				pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));

				pipeline.addLast("encoder", new HttpRequestEncoder());

				// Last in the pipeline, so it receives the decoded upgrade response and, after the
				// handshake, WebSocket frames.
				pipeline.addLast("ws-handler", new WebSocketClientHandler(handshaker));

				return pipeline;
			}
		});
	}

	/**
	 * SSL is enabled only when an SSL context was supplied.
	 */
	private boolean isSSLConfigured() {
		return sslHandlerFactory != null;
	}

	/**
	 * Installed on frame arrival rather than at connect; the lookup by name keeps later frames
	 * from adding a second one. Channels whose field channelId is "central" never get it. Each new
	 * handler owns a HashedWheelTimer, released in cleanup, and addFirst places it ahead of the
	 * SSL and HTTP handlers.
	 */
	private void addHeartbeatReadTimeoutHandler(Channel channel) {
		if (!"central".equals(channelId)) {
			if (channel.getPipeline().get("readTimeoutHandler") == null) {
				heartbeatTimeoutHandler = new ReadTimeoutHandler(new HashedWheelTimer(), heartbeatTimeoutMs,
						TimeUnit.MILLISECONDS);
				channel.getPipeline().addFirst("readTimeoutHandler", heartbeatTimeoutHandler);
			}
		}
	}

	/**
	 *
	 * @return boolean success over handshake
	 */
	private boolean performHandshake() throws Exception {
		log.debug("Acquiring semaphore.");
		// Locking before the connect makes the worker's messageReceived block until awaitNanos
		// releases the lock, so the signal cannot fire before the wait begins.
		handshakeLock.lock();

		boolean isConnected = false;
		boolean timedOut = false;
		// 10 seconds is 10,000,000,000 ns; awaitNanos returns the time still left, so each pass of
		// the loop below waits only for the rest.
		long nanosToWaitUntilGivingUp = TimeUnit.SECONDS.toNanos(10);
		try {
			if (log.isDebugEnabled()) {
				log.debug("Connecting WebSocket {}", url.toASCIIString());
			}

			// URI.getPort() returns -1 when the URI has no explicit port, so the scheme's default
			// port is used instead. Connect failures report false, and the finally block still
			// releases the lock.
			int port = url.getPort();
			if (port == -1) {
				port = "wss".equals(url.getScheme()) ? 443 : 80;
			}
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(url.getHost(), port));

			// Stored before the connect completes so the handler's identity checks recognise
			// events from this channel.
			channel = future.getChannel();

			if (!future.awaitUninterruptibly().isSuccess()) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to connect WebSocket {}", url.toASCIIString(), future.getCause());
				}

				// A failed TCP connect shuts the pools down at once; channel still refers to the
				// failed channel.
				bootstrap.releaseExternalResources();
				isConnected = false;
			} else {
				// If the channel is no longer connected here, the result stays false and no
				// timeout cleanup runs.
				if (channel.isConnected()) {
					log.debug("Channel is connected");

					ChannelFuture handshakeFuture = handshaker.handshake(channel);

					log.debug("Starting to wait for handshake completion");
					// The loop ends when the handshaker reports completion or the budget runs out.
					// A signal after a failed finishHandshake leaves the handshake incomplete, so
					// waiting resumes with the remaining time.
					while (!handshaker.isHandshakeComplete() && nanosToWaitUntilGivingUp > 0) {
						nanosToWaitUntilGivingUp = handshakeFinished.awaitNanos(nanosToWaitUntilGivingUp);
						log.debug("Waited for WebSocket handshake to finish, {}ms left to sleep.",
								nanosToWaitUntilGivingUp);
					}

					if (nanosToWaitUntilGivingUp > 0) {
						log.trace("Handshake finished. IsDone {}, IsSuccess {}, IsHandshakeComplete {}",
								handshakeFuture.isDone(), handshakeFuture.isSuccess(),
								handshaker.isHandshakeComplete());
						// Completion in time is not enough: the handshake request write must also
						// be done and successful.
						isConnected = handshakeFuture.isDone() && handshakeFuture.isSuccess()
								&& handshaker.isHandshakeComplete();
					} else {
						log.warn("Timed out waiting for handshake to finish!");
						timedOut = true;
					}
				}
			}
		} finally {
			log.debug("Unlocking semaphore.");
			handshakeLock.unlock();
		}

		// The channel and thread pools of a timed-out handshake are released after the unlock,
		// since a worker thread may be waiting for the lock and the release waits for it.
		if (timedOut) {
			disconnect();
		}

		return isConnected;
	}

	/**
	 * The frame is built before the connection check, so a parser failure surfaces as
	 * QRuntimeException whatever the connection state. When not connected, the
	 * IllegalStateException names the first failing condition from getIllegalState.
	 */
	public void send(Serializable message) {
		WebSocketFrame frame = createWebSocketFrame(message);
		if (isConnected()) {
			channel.write(frame);
		} else {
			throw new IllegalStateException(
					"Could not connect to URL: " + url + " Reason: " + getIllegalState());
		}
	}

	private WebSocketFrame createWebSocketFrame(Serializable message) {

		WebSocketFrame frame = null;
		try {
			// The message must be a Message. With binary encoding the packet must be a byte[],
			// which is copied into a buffer; otherwise its toString becomes the text frame.
			Serializable packet = messageParser.buildPacket((Message) message);
			if (messageParser.isBinaryEncoding()) {
				frame = new BinaryWebSocketFrame(ChannelBuffers.copiedBuffer((byte[]) packet));
			} else {
				frame = new TextWebSocketFrame(packet.toString());
			}

		} catch (QException e) {
			log.error("Could not create WebSocket frame", e);
			throw new QRuntimeException(e.getMessage());
		}

		return frame;
	}

	/**
	 * Checks run in order and only the first failing condition is reported; an empty result means
	 * every check passed, which isConnected takes as connected.
	 */
	private String getIllegalState() {
		String reason = "";
		if (handshaker == null) {
			reason = "Handshaker is null";
		} else if (!handshaker.isHandshakeComplete()) {
			reason = "Handshake not complete";
		} else if (channel == null) {
			reason = "Channel was null";
		} else if (!channel.isConnected()) {
			reason = "Channel not connected";
		} else if (!channel.isOpen()) {
			reason = "Channel not open";
		} else if (!channel.isWritable()) {
			reason = "Channel not writable";
		} else if (url == null) {
			reason = "URL is null";
		}
		return reason;
	}

	/**
	 * Closes the channel first, then shuts down the pools and timer and clears the handshaker, so
	 * isConnected returns false afterwards.
	 */
	public void disconnect() {
		log.trace(this + ".disconnect(), socket=" + toString());
		close();
		cleanup();
	}

	private void close() {

		if (channel != null) {
			try {
				log.debug("Closing channel {}", channel);
				// Closing a connected channel fires channelDisconnected in the handler, which
				// sends the callback a disconnect event while this channel is still the current
				// one.
				channel.close();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.error("Unable to close channel " + channel, e);
				} else {
					log.error("Unable to close channel {}: {}", channel, e.getMessage());
				}
			}
		}
	}

	private void cleanup() {

		if (bootstrap != null) {
			log.debug("Releasing bootstrap resources.");
			// Shuts down the boss and worker executors given to the channel factory.
			bootstrap.releaseExternalResources();
		}

		if (heartbeatTimeoutHandler != null) {
			log.debug("Releasing heartbeat timeout handler.");
			heartbeatTimeoutHandler.releaseExternalResources();
		}

		log.debug("Cleanup done.");
		handshaker = null;
	}

	public boolean isConnected() {
		boolean isConnected = false;

		String state = getIllegalState();
		if (state.isEmpty()) {
			isConnected = true;
		} else {
			log.debug("Not connected: {}", state);
		}

		return isConnected;
	}

	public Channel getChannel() {
		return channel;
	}

	private boolean isWebSocketFrame(MessageEvent messageEvent) {
		return messageEvent.getMessage() instanceof WebSocketFrame;
	}

	private void handleInvalidMessage(MessageEvent messageEvent) {
		log.warn("Unexpected message received");
		if (messageEvent.getMessage() instanceof HttpResponse) {
			log.debug("HttpResponse, " + getHttpResponseErrorMessage(messageEvent));
		} else {
			log.debug(
					"Response class: " + messageEvent.getClass().getName() + ", message: " + messageEvent.getMessage().toString());
		}
	}

	/**
	 * Reports the status and the body decoded as UTF-8.
	 */
	private String getHttpResponseErrorMessage(MessageEvent messageEvent) {
		HttpResponse response = (HttpResponse) messageEvent.getMessage();
		return "(status=" + response.getStatus() + ", content=" + response.getContent().toString(
				CharsetUtil.UTF_8) + ")";
	}

	/**
	 * Inner class so it can reach the outer lock, condition, channel and callback; one instance
	 * per channel pipeline.
	 */
	class WebSocketClientHandler extends SimpleChannelUpstreamHandler {

		/**
		 * Captured at pipeline creation; it shadows the outer field, so this handler keeps its
		 * handshaker after cleanup clears the outer one.
		 */
		private final WebSocketClientHandshaker handshaker;

		WebSocketClientHandler(WebSocketClientHandshaker handshaker) {
			this.handshaker = handshaker;
		}
		
		@Override
		public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			Channel disconnectedChannel = ctx.getChannel();
			// Only the current channel produces a disconnect event; a channel replaced by a newer
			// connect is logged and ignored.
			if (disconnectedChannel != null && disconnectedChannel == channel) {
				if (log.isDebugEnabled()) {
					log.debug("ENTER - channelDisconnected() - current channel disconnected: {}", disconnectedChannel);
				}
				
				callback.sendDisconnectEvent();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("ENTER - channelDisconnected() - previous channel disconnected: {}, ignoring.", disconnectedChannel);
				}
			}
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent messageEvent) throws Exception {
			// Blocks while performHandshake holds the lock before waiting, and serialises frame
			// handling with the handshake.
			handshakeLock.lock();

			try {
				Channel ch = ctx.getChannel();

				if (log.isTraceEnabled()) {
					log.trace("Message received on channel {} : {}", ctx.getChannel().toString(), messageEvent.getMessage());
				}

				if (!handshaker.isHandshakeComplete()) {
					// Until the handshake completes, the incoming message is taken as the HTTP
					// upgrade response.
					handshaker.finishHandshake(ch, (HttpResponse) messageEvent.getMessage());
					if (handshaker.isHandshakeComplete()) {
						log.debug("Web socket handshake (version 13) completed");
					} else {
						log.error("Failed to complete handshake");
					}

					// Signals whether or not the handshake succeeded; the waiting thread checks
					// isHandshakeComplete itself.
					handshakeFinished.signal();
				} else if (isWebSocketFrame(messageEvent)) {
					log.debug("ENTER - messageReceived(...)");
					// Runs on every frame but only the first call adds the handler, starting the
					// heartbeat timer once traffic flows.
					addHeartbeatReadTimeoutHandler(ctx.getChannel());
					callback.onMessage(self, messageEvent);
				} else {
					handleInvalidMessage(messageEvent);
				}
			} finally {
				handshakeLock.unlock();
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
			Channel disconnectedChannel = ctx.getChannel();
			// For the current channel, a heartbeat ReadTimeoutException sends the callback a
			// disconnect event, while SSL handshake failures and other exceptions are only logged.
			if (disconnectedChannel != null && disconnectedChannel == channel) {
				Throwable exceptionCause = e.getCause();

				if (exceptionCause instanceof ReadTimeoutException) {
					if (log.isDebugEnabled()) {
						log.debug("Encountered WebSocket heartbeat inactivity on channel {}", ctx.getChannel().toString());
					}

					callback.sendDisconnectEvent();
				} else if (exceptionCause instanceof SSLHandshakeException) {
					logSSLError(exceptionCause);
				} else if (log.isDebugEnabled()) {
					log.debug("Encountered WebSocket exception {}", e.getCause());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Encountered exception on previous channel " + disconnectedChannel, e);
				}
			}
		}

		/**
		 * Walks the cause chain starting from e's cause, expecting SSLHandshakeException, then
		 * ValidatorException, then SunCertPathBuilderException; only that full chain gets the
		 * untrusted-certificate message, and a missing or different link falls through to the
		 * generic message.
		 */
		private void logSSLError(Throwable e) {
			// Untrusted server certificates get a dedicated message;
			// any other SSL error gets a generic one.
			boolean exceptionLogged = false;
			if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
				SSLHandshakeException handshakeException = ((SSLHandshakeException) e.getCause());
				if (handshakeException.getCause() != null && handshakeException.getCause() instanceof ValidatorException) {
					ValidatorException validatorException = (ValidatorException) handshakeException.getCause();
					if (validatorException.getCause() != null && validatorException.getCause() instanceof SunCertPathBuilderException) {
						SunCertPathBuilderException certPathBuilderException = (SunCertPathBuilderException) validatorException.getCause();
						if (log.isDebugEnabled()) {
							log.error("Detected SSL error, WebSocket server certificate is not trusted.", e);
						} else {
							log.error("Detected SSL error, WebSocket server certificate is not trusted. Error: {} ", certPathBuilderException.getMessage());
						}
						exceptionLogged = true;
					}
				}
			}

			if (!exceptionLogged) {
				if (log.isDebugEnabled()) {
					log.error("Detected SSL error: ", e);
				} else {
					log.error("Detected SSL error: {}", e.getMessage());
				}
			}
		}
	}

}
