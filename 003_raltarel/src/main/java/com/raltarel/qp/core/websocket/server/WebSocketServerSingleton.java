/*
 * Runs a Netty 3 WebSocket server inside an EJB singleton that agents connect to. It routes their
 * commands, events, responses, errors and acks, and lets callers push events and commands to a
 * connected agent by its channel id. connect() reads system parameters, builds the thread pools,
 * timer and bootstrap, and binds the port. Every accepted connection gets a pipeline ending in the
 * inner CentralServerWebSocketHandler, which hands decoded messages to executor threads that call
 * handleMessage. An INIT command registers the channel in qpChannelIDToNettyChannel and adds idle
 * and heartbeat handlers, while closing a channel removes that mapping, persists the disconnect
 * and drops pending observers. The Boolean attachment on the server channel is the running flag
 * every send checks, and connect() refuses to run until disconnect() has cleared it.
 */
package com.raltarel.qp.core.websocket.server;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.msg.MessageType;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.common.websocket.AgentHeartbeatHandler;
import com.raltarel.qp.common.websocket.WebSocketMessageParserHandler;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.ProxyOriginUtil;
import com.raltarel.qp.core.agent.CommandToken;
import com.raltarel.qp.core.common.PeriodicLogMessage;
import com.raltarel.qp.core.common.PeriodicLogger;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.core.connection.msg.QPMessage;
import com.raltarel.qp.core.domain.agent.AgentConnectionUtil;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.agent.AgentStateUpdateTimestamp;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.registry.ResponseListenerRegistryBean;
import com.raltarel.qp.core.resolver.ResponseObserver;
import com.raltarel.qp.core.util.EventFactory;
import com.raltarel.qp.core.util.ExceptionMessageParser;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.util.ResultUtil;
import com.raltarel.qp.core.websocket.WebSocketServerHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.init.WebSocketSystemParametersInitializer;
import com.raltarel.qp.util.DaemonUtil;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.apache.shiro.util.ThreadState;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Singleton @Startup
public class WebSocketServerSingleton implements WebSocketServer {


	private static final Logger log = LoggerFactory.getLogger(WebSocketServerSingleton.class);
	/**
	 * Passed as the all-idle time to every IdleStateHandler, where zero turns that check off, so
	 * only reader and writer idle events ever reach CentralHeartbeatHandler.
	 */
	private static final int ALL_IDLE_TIME_DISABLED = 0;
	/**
	 * Writer idle time given to channels whose agent does not support central heartbeat, so the
	 * server never schedules heartbeats to them.
	 */
	static final int WRITER_IDLE_TIME_DISABLED = 0;

	/**
	 * Upper bound for the wait in waitAndHandleResponse. Each ResponseObserver is also given this
	 * value plus 500 ms. connect() overwrites it from ws.central.command.timeout.ms.
	 */
	private long commandTimeoutMillis = WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_TIMEOUT_MS_DEFAULT;
		
	/**
	 * Read from ws.central.client.timeout.ms in connect(). A registered channel that receives
	 * nothing for this long is closed by CentralHeartbeatHandler.handleReadTimeout.
	 */
	private long readerIdleTimeMs;

	/**
	 * Read from ws.central.heartbeat.interval.ms in connect(). After this much outgoing silence on
	 * a central-heartbeat channel, a HEARTBEAT message is sent.
	 */
	private long writerIdleTimeMs;

	/**
	 * Name under which the agent heartbeat handler sits in each pipeline. registerChannelOnInit
	 * removes it for clients that support central heartbeat.
	 */
	static final String AGENT_HEARTBEAT_HANDLER_NAME = "agentHeartbeatHandler";

	/**
	 * Handlers are looked up and removed by these names, so they must stay identical to the names
	 * used in setPipelineFactory and addCentralHeartbeatHandlers.
	 */
	private static final String CENTRAL_HEARTBEAT_HANDLER_NAME = "heartbeatHandler";
	private static final String IDLE_STATE_HANDLER_NAME = "idleStateHandler";
	private static final String IP_FILTER_HANDLER_NAME = "ipFilterHandler";
	private static final String HTTP_REQUEST_DECODER_NAME = "httpRequestDecoder";
	private static final String HTTP_CHUNK_AGGREGATOR_NAME = "httpChunkAggregator";
	private static final String HTTP_RESPONSE_ENCODER_NAME = "httpResponseEncoder";
	private static final String MESSAGE_PARSER_HANDLER_NAME = "messageParserHandler";
	
	private static final String CENTRAL_WEB_SOCKET_HANDLER_NAME = "centralWebSocketHandler";
	
	/**
	 * One counter shared by all channels. Each sendCommand takes the next value as the message id,
	 * which makes the pair of channel id and number a unique CommandToken. After Integer.MAX_VALUE
	 * it wraps to negative values.
	 */
	private AtomicInteger previousCommandSequenceNumber = new AtomicInteger(0);
	/**
	 * Separate counter for heartbeat message ids, so heartbeats never consume command sequence
	 * numbers.
	 */
	private AtomicInteger previousHeartbeatSequenceNumber = new AtomicInteger(0);

	/**
	 * A single parser, built with "BSON", that is used by every channel and every executor thread
	 * for building messages and packets.
	 */
	private MessageParser messageParser = new BIJSONMessageParser("BSON");

	/**
	 * One instance of each handler is added to every channel's pipeline rather than a new one per
	 * connection.
	 */
	private AgentHeartbeatHandler agentHeartbeatHandler = new AgentHeartbeatHandler();
	private CentralHeartbeatHandler centralHeartbeatHandler = new CentralHeartbeatHandler();

	/**
	 * One filter instance is placed first in every pipeline. configureIPFilter and the two setters
	 * change its pattern and enabled flag.
	 */
	private WebSocketIPFilterHandler ipFilterHandler = new WebSocketIPFilterHandler();
	
	/**
	 * Stays null until connect() runs. destroy() uses this to tell whether the server was ever
	 * started.
	 */
	private ServerBootstrap bootstrap = null;
	/**
	 * Its attachment, Boolean.TRUE or Boolean.FALSE, is the running flag read by
	 * isWebSocketServerRunning.
	 */
	private Channel serverChannel = null;

	/**
	 * Set to true only by closeAllChannels(true) from destroy(). Once true, connect, disconnect,
	 * sends and close handling all return early or fail.
	 */
	private boolean isServerShuttingDown = false;
	/**
	 * When true, heartbeats carry addresses and a timestamp, and ACK bodies are parsed for
	 * round-trip timings.
	 */
	private boolean isExtendedHeartbeat = false;

	private final CentralServerWebSocketHandler centralWebSocketHandler = new CentralServerWebSocketHandler();

	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	private ProxyOriginUtil proxyOriginUtil = new ProxyOriginUtil();
	
	// Key: qpChannelId, Value: Netty Channel
	private Map<String, Channel> qpChannelIDToNettyChannel;

	/**
	 * Counts processed executor tasks for logMessageExecutorStats. It only advances while debug
	 * logging is on.
	 */
	private final AtomicInteger threadPoolExecutorCounter = new AtomicInteger(0);

	/**
	 * Container-injected collaborators used for agent persistence, command dispatch, event
	 * publishing, parameters and state timestamps.
	 */
	@EJB private QueueAgentDao queueAgentJpaDao;
	@EJB private AgentManager agentManager;	
	@EJB private CentralCommandHandlerRegistryBean commandHandlerRegistryBean;
	@EJB private CentralEventListenerRegistryBean eventListenerRegistryBean;
	@EJB private CentralSystemManager centralSystemManager;
	@EJB private AgentStateUpdateTimestamp agentStateUpdateTimestampSingleton;

	/**
	 * Created fresh by every connect() and shut down by disconnect(). The references are replaced
	 * on the next start.
	 */
	private ScheduledThreadPoolExecutor commandFutureThreadPool;
	private ExecutorService initCommandExecutor;
	private ExecutorService otherCommandExecutor;
	private ExecutorService eventExecutor;
	/**
	 * A single HashedWheelTimer drives every channel's IdleStateHandler. closeAllChannels stops
	 * it, so connect() makes a new one each time.
	 */
	private Timer timer;

	/**
	 * Suffixes that give the FULL and THRESHOLD_90 warnings for one pool separate keys in the
	 * PeriodicLogger.
	 */
	private enum ExecutorLoggingMessageType {
		FULL, THRESHOLD_90
	}

	/**
	 * Holds one ResponseObserver per pending CommandToken. Responses and errors from agents are
	 * published into it, and connect() clears it.
	 */
	private ResponseListenerRegistryBean responseListenerRegistryBean = new ResponseListenerRegistryBean();

	/**
	 * Called when the container destroys the bean. If connect() never ran, bootstrap is null and
	 * only an error is logged. Otherwise channels are closed with isShutdown=true, so the close
	 * callbacks skip all disconnect bookkeeping. Any exception is logged rather than thrown out of
	 * the lifecycle callback.
	 */
	@PreDestroy
	void destroy() {
		try {
			if (bootstrap != null) {
				closeAllChannels(true);
			} else {
				log.error("Failed to stop WebSocket server not initialised.");
			}
		} catch (Exception e) {
			log.error("Failed to stop WebSocket server.", e);
		}
	}

	/**
	 * Needs serverChannel and timer, so it only works after connect() has bound. The flag is set
	 * first so the removeChannelOnClose calls triggered by channel.close() see it. The attachment
	 * is set to FALSE before closing, so concurrent sends already see the server as not running.
	 */
	private void closeAllChannels(boolean isShutdown) {
		
		this.isServerShuttingDown = isShutdown;
		this.serverChannel.setAttachment(Boolean.FALSE);
		this.serverChannel.close();

		// Close callbacks may remove map entries during this loop, which the ConcurrentHashMap's
		// weakly consistent iterator tolerates. During a disconnect, each close runs
		// removeChannelOnClose and persists the agent as disconnected.
		if (qpChannelIDToNettyChannel != null && !qpChannelIDToNettyChannel.isEmpty()) {
			for (Iterator<Channel> iterator = qpChannelIDToNettyChannel.values().iterator(); iterator.hasNext();) {
				Channel channel = iterator.next();
				channel.close();
			}
		}
		// Only the final shutdown releases Netty's external resources, such as the boss and worker
		// thread pools. A plain disconnect leaves them alone.
		if (isShutdown) {
			bootstrap.releaseExternalResources();	
		}
		timer.stop();
	}

	@Override
	@Lock(LockType.WRITE)
	public void connect() {
		// Both checks come first, so a second connect() while running, or any connect() during
		// shutdown, changes nothing.
		if (isServerShuttingDown || isWebSocketServerRunning()) {
			log.error("Can't start central web socket server since {}", (isServerShuttingDown
					? "Orchestra central is shutting down."
					: "it's already running."));
			return;
		}
		// Each setting is read through getSystemParameterIntValue with its default and bounds
		// before any pool or channel is created.
		int port = getWebSocketInsecurePort();
		int workerPoolSize = getNettyExecutorSize();
		readerIdleTimeMs = getClientTimeout();
		writerIdleTimeMs = getHeartbeatInterval();
		commandTimeoutMillis = getCommandTimeout();
		// Boolean.parseBoolean yields false for a missing or unrecognised value, so extended
		// heartbeat is off unless the parameter is literally true.
		isExtendedHeartbeat = Boolean.parseBoolean(centralSystemManager.getSystemParameterValueForDefaultAgentProfile("ws.central.heartbeat.extended.enabled"));
		// commandFutureThreadPool runs the ResponseObservers. The three fixed pools split incoming
		// work into init-type commands, other commands and events.
		commandFutureThreadPool = new ScheduledThreadPoolExecutor(getCommandFutureExecutorSize(),
				ThreadPoolUtil.getNamedThreadFactory("qm-cwss-command-future"));
		initCommandExecutor = Executors.newFixedThreadPool(getInitCommandExecutorSize(),
				ThreadPoolUtil.getNamedThreadFactory("qm-wss-init-command"));
		otherCommandExecutor = Executors.newFixedThreadPool(getOtherCommandExecutorSize(),
				ThreadPoolUtil.getNamedThreadFactory("qm-wss-other-command"));
		eventExecutor = Executors.newFixedThreadPool(getEventExecutorSize(),
				ThreadPoolUtil.getNamedThreadFactory("qm-wss-event"));
		// Worker count comes from ws.central.netty.executor.threads. The boss pool is cached
		// because it only accepts connections.
		ExecutorService nettyWorkers = Executors.newFixedThreadPool(workerPoolSize,
				ThreadPoolUtil.getNamedThreadFactory("wss-netty-worker"));
		ExecutorService nettyBoss = Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("wss-netty-boss"));
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(nettyBoss, nettyWorkers));
		// Runs before binding, so the very first accepted connection is already filtered with the
		// configured settings.
		configureIPFilter();
		// A stopped HashedWheelTimer cannot be restarted, and closeAllChannels stops the previous
		// one.
		this.timer = new HashedWheelTimer();
		// Drops observers left over from an earlier run, whose channels no longer exist.
		responseListenerRegistryBean.clear();
		// A new map per start, so channel ids registered before a disconnect are not carried into
		// the new run.
		qpChannelIDToNettyChannel = new ConcurrentHashMap<>();
		setPipelineFactory();
		if (bootstrap == null) {
			log.error("Can't start central web socket server as bootstrap is null.");
		} else {
			// The running flag is set only after the bind returns, so sends attempted during
			// startup still fail with E3666.
			serverChannel = bootstrap.bind(new InetSocketAddress(port));
			serverChannel.setAttachment(Boolean.TRUE);
			log.info("WebSocket Server running, listening on port {}", port);
		}
	}

	/**
	 * Order matters. The IP filter is first, so rejected sources never reach HTTP decoding. The
	 * HTTP codecs and aggregator serve the WebSocket handshake, the parser handler turns frames
	 * into Message objects, and the central handler is last. The idle and central heartbeat
	 * handlers are added at the front only after an INIT.
	 */
	private void setPipelineFactory() {
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast(IP_FILTER_HANDLER_NAME, ipFilterHandler);
				pipeline.addLast(HTTP_REQUEST_DECODER_NAME, new HttpRequestDecoder());
				// Aggregates a chunked HTTP request into one message of at most 1048576 bytes.
				// Anything larger fails in the aggregator.
				pipeline.addLast(HTTP_CHUNK_AGGREGATOR_NAME, new HttpChunkAggregator(1048576));
				pipeline.addLast(HTTP_RESPONSE_ENCODER_NAME, new HttpResponseEncoder());
				pipeline.addLast(MESSAGE_PARSER_HANDLER_NAME, new WebSocketMessageParserHandler());
				pipeline.addLast(AGENT_HEARTBEAT_HANDLER_NAME, agentHeartbeatHandler);
				pipeline.addLast(CENTRAL_WEB_SOCKET_HANDLER_NAME, centralWebSocketHandler);
				return pipeline;
			}
		});
	}

	/**
	 * The definition is set before the enabled flag, so filtering is switched on with the new
	 * pattern. If a parameter lookup throws, filtering is switched off. setIPFilterDefinition
	 * catches its own errors, so an unparsable pattern leaves the previous pattern in place while
	 * the enabled flag is still applied.
	 */
	private void configureIPFilter() {
		
		// Configure IP filtering according to system parameters
		try {
			String ipFilterEnabled = centralSystemManager.getSystemParameterValueForDefaultAgentProfile("ws.central.ip.filter.enabled");
			String ipFilterDefinition = centralSystemManager.getSystemParameterValueForDefaultAgentProfile("ws.central.ip.filter.definition");
			setIPFilterDefinition(ipFilterDefinition);
			setIPFilterEnabled(Boolean.parseBoolean(ipFilterEnabled));
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to set IP filtering settings on web socket server. IP filtering will be disabled.error=", e);
			} else {
				log.warn("Unable to set IP filtering settings on web socket server. IP filtering will be disabled. error={}", e.getMessage());
			}
			ipFilterHandler.setIPFilterEnabled(false);
		}
	}

	/**
	 * This and the getters below read integer system parameters, each with a default and a min/max
	 * pair. Those values are handed to getSystemParameterIntValue, which decides how out-of-range
	 * values are treated.
	 */
	private final int getInitCommandExecutorSize() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.init.command.executor.threads",
				WebSocketSystemParametersInitializer.WS_CENTRAL_INIT_COMMAND_THREADS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MIN,
				WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MAX);
	}

	private final int getOtherCommandExecutorSize() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.other.command.executor.threads",
				WebSocketSystemParametersInitializer.WS_CENTRAL_OTHER_COMMAND_THREADS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MIN,
				WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MAX);
	}

	private final int getEventExecutorSize() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.event.executor.threads",
				WebSocketSystemParametersInitializer.WS_CENTRAL_EVENT_THREADS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MIN,
				WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MAX);
	}

	private final int getCommandFutureExecutorSize() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.command.future.thread.pool.size",
				WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_MIN_VALUE,
				WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_MAX_VALUE);
	}

	/**
	 * Port bounds are 1 to 65535, the valid TCP port range.
	 */
	private final int getWebSocketInsecurePort() {
		return centralSystemManager.getSystemParameterIntValue("agent.runtime.central.websocket.server.unsecure.port",
				WebSocketSystemParametersInitializer.AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_PORT_DEFAULT,
				1,
				65535);
	}

	private final int getNettyExecutorSize() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.netty.executor.threads",
				WebSocketSystemParametersInitializer.WS_CENTRAL_NETTY_THREADS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_NETTY_THREADS_MIN_VALUE,
				WebSocketSystemParametersInitializer.WS_CENTRAL_NETTY_THREADS_MAX_VALUE);
	}

	private final int getClientTimeout() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.client.timeout.ms",
				WebSocketSystemParametersInitializer.WS_CENTRAL_CLIENT_TIMEOUT_MS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_CLIENT_TIMEOUT_MS_MIN_VALUE,
				WebSocketSystemParametersInitializer.WS_CENTRAL_CLIENT_TIMEOUT_MS_MAX_VALUE);
	}

	private final int getHeartbeatInterval() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.heartbeat.interval.ms",
				WebSocketSystemParametersInitializer.WS_CENTRAL_HEARTBEAT_INTERVAL_MS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_HEARTBEAT_INTERVAL_MS_MIN_VALUE,
				WebSocketSystemParametersInitializer.WS_CENTRAL_HEARTBEAT_INTERVAL_MS_MAX_VALUE);
	}

	private final int getCommandTimeout() {
		return centralSystemManager.getSystemParameterIntValue("ws.central.command.timeout.ms",
				WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_TIMEOUT_MS_DEFAULT,
				WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_TIMEOUT_MS_MIN_VALUE,
				WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_TIMEOUT_MS_MAX_VALUE);
	}


	/**
	 * Marks every agent as disconnected in the database. Failures are logged with the stack trace
	 * and not thrown, so the caller continues.
	 */
	@Override
	@Lock(LockType.WRITE)
	public void setAllAgentsDisconnected() {
		try {
			queueAgentJpaDao.setAllAgentsDisconnected();
		} catch (Exception e) {
			log.error("Failed to update connection status for agents during startup.", QException.getQPStackTrace(e));
		}
	}

	@Override
	@Lock(LockType.WRITE)
	public void setIPFilterEnabled(boolean filterEnabled) {
		ipFilterHandler.setIPFilterEnabled(filterEnabled);
		log.info("Setting web socket source IP filtering to {} ", filterEnabled ? "enabled" : "disabled");
	}

	@Override
	@Lock(LockType.WRITE)
	public void setIPFilterDefinition(String ipFilterDefinition) throws QException {
		try {
			log.info("Setting web socket source IP filtering pattern to {}", ipFilterDefinition);

			StringBuilder sb = new StringBuilder();
			sb.append("(127.0.0.1)");
			// A null or empty definition leaves a pattern that admits only the loopback address.
			if (ipFilterDefinition != null && ipFilterDefinition.length() > 0) {
				sb.append("|(");
				sb.append(ipFilterDefinition.replace(",", ")|(").replace("*", ".*"));
				sb.append(")");
			}

			String regex = sb.toString();
			// Pattern.compile throws PatternSyntaxException on bad syntax. The catch below logs
			// it, and the handler keeps whatever pattern it had before.
			Pattern ipFilterPattern = Pattern.compile(regex);
			ipFilterHandler.setSourceIPPattern(ipFilterPattern);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to set websocket source IP filter based on setting [{}], error: ", ipFilterDefinition, e);
			} else {
				log.warn("Unable to set websocket source IP filter based on setting [{}], error: {}", ipFilterDefinition, e.getMessage());
			}
		}
	}

	@Override
	@Lock(LockType.WRITE)
	public void setIsExtendedHeartbeat(boolean isExtendedHeartbeat) {
		this.isExtendedHeartbeat = isExtendedHeartbeat;
		log.info("Setting extended heartbeat to {} ", isExtendedHeartbeat ? "enabled" : "disabled");
	}

	/**
	 * Refuses when shutting down or not running. Each pool is shut down and awaited for up to 60
	 * seconds, so queued messages get a chance to finish. Channels are closed with
	 * isShutdown=false, so their close callbacks still persist the disconnect and notify
	 * listeners. The Netty resources stay allocated and connect() may be called again.
	 */
	@Override
	@Lock(LockType.WRITE)
	public void disconnect() {
		if (isServerShuttingDown || !isWebSocketServerRunning()) {
			log.error("Can't stop central web socket server since {}", (isServerShuttingDown
					? "Orchestra central is shutting down."
					: "it's not running"));
			return;
		}
		log.info("Stopping central web socket server...");
		shutDownThreadPool(commandFutureThreadPool, "commandFutureThreadPool");
		shutDownThreadPool(initCommandExecutor, "initCommandExecutor");
		shutDownThreadPool(otherCommandExecutor, "otherCommandExecutor");
		shutDownThreadPool(eventExecutor, "eventExecutor");
		closeAllChannels(false);
		log.info("Central web socket server stopped!");
	}
	
	/**
	 * The awaitTermination result is not checked, so tasks still running after 60 seconds are left
	 * running while the next pool is shut down.
	 */
	private void shutDownThreadPool(ExecutorService executor, String name) {
		executor.shutdown();
		try {
			executor.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Thread pool {} interrupted while waiting for tasks to shut down", name, e);
		}
	}


	@Override
	@Lock(LockType.READ)
	public void sendEvent(String channelId, Event event) throws QException {
		String messageType = "event";
		verifyServerNotShuttingDown(channelId, messageType);
		verifyWebSocketIsRunning(channelId, messageType);
		Message msg = messageParser.buildMessage(event);
		Serializable packetData = messageParser.buildPacket(msg);
		sendToAgent(channelId, packetData);
	}

	@Override
	@Lock(LockType.READ)
	public Result sendCommand(String channelId, Command command) throws QException {
		String messageType = "command";
		verifyServerNotShuttingDown(channelId, messageType);
		verifyWebSocketIsRunning(channelId, messageType);
		verifyChannelIsOpen(channelId);

		// For example, if the previous value was 41, this command gets id 42 and token (channelId,
		// 42). The agent's RESPONSE with id 42 on that channel completes it through
		// handleResponse(Channel, Message).
		int commandSeqNr = previousCommandSequenceNumber.incrementAndGet();

		CommandToken commandToken = new CommandToken(channelId, commandSeqNr);

		Message msg = messageParser.buildMessage(command, commandSeqNr);

		Future<Serializable> future = addResponseObserver(commandToken, command.getCommand());
		Serializable packetData = messageParser.buildPacket(msg);
		sendToAgent(channelId, packetData);
		return waitAndHandleResponse(commandToken, future);
	}

	private void verifyWebSocketIsRunning(String channelId, String messageType) throws QException {
		if (!isWebSocketServerRunning()) {
			String errorMessage = "Sending of " + messageType +  " to " + channelId + " failed. Central WebSocket server is not running";
			throw new QException(QExceptionCode.E3666, new String[] { errorMessage });
		}
	}

	private void verifyServerNotShuttingDown(String channelId, String messageType) throws QException {
		if (isServerShuttingDown) {
			String errorMessage = "Sending of " + messageType +  " to " + channelId + " failed. Central WebSocket server is shutting down";
			throw new QException(QExceptionCode.E3666, new String[] { errorMessage });
		}
	}

	/**
	 * The observer is given 500 ms more than the caller waits in future.get. With a 5000 ms
	 * timeout, for example, the observer gets 5500 ms, so the caller's wait ends first.
	 */
	private Future<Serializable> addResponseObserver(CommandToken commandToken, String commandName) {
		if (log.isDebugEnabled()) {
			log.debug("Adding response observer {} for command/message {}", commandToken.getTokenId(), commandName);
		}
		ResponseObserver callable = new ResponseObserver(commandTimeoutMillis + 500L);
		responseListenerRegistryBean.addObserver(commandToken, callable);
		// Each pending command occupies a task in commandFutureThreadPool. monitorThreadLevel then
		// warns when that pool's active threads approach its core size.
		Future<Serializable> future = commandFutureThreadPool.submit(callable);
		centralWebSocketHandler.monitorThreadLevel(commandFutureThreadPool, "ws.central.command.future.thread.pool.size");
		return future;
	}

	/**
	 * A Result is returned and a published QException is thrown. On timeout, interruption or
	 * execution failure, the observer is removed and E3102 is thrown with the token id. Timeouts
	 * use a separate removal method.
	 */
	private QPResult waitAndHandleResponse(CommandToken commandToken, Future<Serializable> future) throws QException {
		String tokenId = commandToken.getTokenId();
		try {
			Serializable result = future.get(commandTimeoutMillis, TimeUnit.MILLISECONDS);
			return handleResponse(result);
		} catch( ExecutionException | TimeoutException | InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug("Error awaiting response for token [{}]", tokenId, e);
			} else {
				log.error("Error awaiting response for token [{}]. Exception message : {}", tokenId, e.getMessage());
			}
			if (e instanceof TimeoutException) {
				responseListenerRegistryBean.removeObserverForTimeoutException(commandToken);
			} else {
				responseListenerRegistryBean.removeObserver(commandToken);
			}
			// Callers see only E3102 for all three wait failures. The underlying cause is kept in
			// the log.
			throw new QException("QPCore", QExceptionCode.E3102, new String[] { tokenId });
		} catch (QException eq) {
			responseListenerRegistryBean.removeObserver(commandToken);
			throw eq;
		} catch (Exception e) {
	    	log.error("Error awaiting response for token [{}]", tokenId, e);
			responseListenerRegistryBean.removeObserver(commandToken);
			// Precise rethrow lets this compile, because the checked exceptions are all caught
			// above and only unchecked ones can reach here.
			throw e;
		}
	}


	/**
	 * A Result delivered by the observer is cast and returned. A QException published by
	 * handleErrorMessage is thrown to the sendCommand caller. Anything else, including null, is
	 * logged and wrapped in a new QPResult.
	 */
	private QPResult handleResponse(Serializable result) throws QException {
		if (result instanceof Result) {
			return (QPResult) result;
		}
		if (result instanceof QException) {
			throw ((QException) result);
		}
		log.warn("Unexpected result class from Future [{}]", (result == null ? null : result.getClass()));
		return new QPResult(result);
	}

	private void verifyChannelIsOpen(String qpChannelId) throws QException {
		if (!isConnected(qpChannelId)) {
			throw new QException(QExceptionCode.E3441, new String[] { qpChannelId });
		}
	}


	@Override
	@Lock(LockType.READ)
	public String getRemoteIPAddress(String qpChannelId) {
		String remoteAddress = "";
		if (!isServerShuttingDown && isWebSocketServerRunning() && isConnected(qpChannelId)) {
			remoteAddress = getIPAddressOfChannel(qpChannelId);
		}
		return remoteAddress;
	}

	private String getIPAddressOfChannel(String channelId) {
		Channel nettyChannel = qpChannelIDToNettyChannel.get(channelId);
		if (nettyChannel != null) {
			String remoteAddress = getIPAddressFromChannel(nettyChannel);
			if (remoteAddress != null) {
				return remoteAddress;
			}
		}
		return "";
	}

	/**
	 * Returns null for a non-IP socket address, which getIPAddressOfChannel turns into an empty
	 * string.
	 */
	private String getIPAddressFromChannel(Channel nettyChannel) {
		SocketAddress remoteAddress = nettyChannel.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress) {
			return ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
		}
		return null;
	}

	/**
	 * True only while running, not shutting down, registered, and reported connected by Netty. A
	 * registered but unconnected channel logs a warning and counts as disconnected.
	 */
	private boolean isConnected (String qpChannelId) { 		
		boolean isConnected = false;	
		if (!isServerShuttingDown && isWebSocketServerRunning()) {
			Channel nettyChannel = qpChannelIDToNettyChannel.get(qpChannelId);
			if (nettyChannel != null) {
				if (nettyChannel.isConnected()) {
					log.trace("Netty channel {} is connected", qpChannelId);
					isConnected = true;
				} else {
					log.warn("The netty channel {} for {} is registered but not connected!", nettyChannel, qpChannelId);
				}
			} else {
					log.trace("No netty channel for {} registered.", qpChannelId);
			}
		}
		return isConnected;
	}

	/**
	 * Publishes the disconnect event with the raw channel id, which may still carry a daemon
	 * suffix.
	 */
	private void notifyDisconnect (String name) {
		eventListenerRegistryBean.notifySubscriber(EventFactory.createQAgentDisconnectEvent(name));
	}


	/**
	 * Runs on an executor thread for commands and events, and on the Netty thread for other types.
	 * Messages on channels already marked defunct by removeChannelOnClose are dropped. HEARTBEAT
	 * and unknown types fall to default and are ignored. Any failure is sent back to the agent as
	 * an ERROR message with the same id.
	 */
	private void handleMessage(ChannelHandlerContext ctx, Message message) {

		Channel nettyChannel = ctx.getChannel();

		try {
			if (ClientChannelAttachmentUtil.isChannelDefunct(nettyChannel)) {
				if (log.isDebugEnabled()) {
					log.debug("Ignoring web socket message {} {}", message.getBody(), logChannel(nettyChannel));
				}
				return;
			}
			runSanityCheck(nettyChannel, message);
			switch (message.getType()) {
			case COMMAND: {
				handleCommand(nettyChannel, message);
				break;
			}
			case EVENT: {
				handleEvent(nettyChannel, message);
				break;
			}
			case RESPONSE: {
				handleResponse(nettyChannel, message);
				break;
			}
			case ERROR: {
				handleErrorMessage(nettyChannel, message);
				break;
			}
			case ACK: {
				handleAck(nettyChannel, message);
				break;
			}
			default:
				break;
			}
		} catch (QException qe) {
			// Communication errors are logged at info level
			if(isCommunicationError(qe)){
				log.info(qe.getMessage());
			}else{
				log.error(qe.getMessage());
			}
			if (log.isDebugEnabled()) {
				log.debug("Error {} {}", logChannel(nettyChannel), (message != null ? " message " + message.getBody().toString() : ", message was null"), qe);
			}
			sendError(ctx, message, qe);
		} catch (Exception e1) {
			// The wrapper carries the original stack trace, and the agent only receives the
			// generic E1000.
			QException qe = new QException(QExceptionCode.E1000);
			qe.setStackTrace(e1.getStackTrace());
			log.error(qe.getMessage(), ExceptionUtil.getQStackTrace(e1)); 
			sendError(ctx, message, qe);
		}
		
	}

	/**
	 * A channel whose attachment has no channel id may only send an INIT command. Events and other
	 * commands are rejected, while RESPONSE, ERROR and ACK pass unchecked.
	 */
	private void runSanityCheck(Channel nettyChannel, Message msg) throws QException {
		String qpChannelId = ClientChannelAttachmentUtil.getQPChannelId(nettyChannel);
		if (qpChannelId == null) {
			switch (msg.getType()) {
				case COMMAND: {
					if (!isInitCommand(msg)) {
						throwChannelIsNotInitialized(nettyChannel, msg);
					}
					break;
				}
				case EVENT: {
					throwChannelIsNotInitialized(nettyChannel, msg);
					break;
				}
				default:break;
			}
		}
	}
	
	private boolean isInitCommand(Message msg) {
		// Assumes the body of a COMMAND message is a Command. Anything else throws
		// ClassCastException, which handleMessage reports as E1000.
		Command cmd = (Command) msg.getBody();
		String command = cmd.getCommand();
		if ("INIT".equals(command)) {
			return true;
		}
		return false;
	}

	/**
	 * Clients that support central heartbeat get E3669, meaning an INIT was expected. Others get
	 * E3667. Both count as communication errors in isCommunicationError.
	 */
	private void throwChannelIsNotInitialized(Channel nettyChannel, Message msg) throws QException {
		if (!ClientChannelAttachmentUtil.doesChannelSupportCentralHeartbeat(nettyChannel)) {
			log.error("Sanity check failed on netty channel {}, message type {}, message {}",
					nettyChannel, msg.getType(), msg.getBody());
			
			throw new QException(QExceptionCode.E3667);
		} else {
			log.error("Expected an init command on netty channel {}, message type {}, message {}",
					nettyChannel, msg.getType(), msg.getBody());
			
			throw new QException(QExceptionCode.E3669);
		}
	}
	
	private boolean isCommunicationError(QException qe) {
		return qe.getErrorCode() == QExceptionCode.E3667.getCode() || qe.getErrorCode() == QExceptionCode.E3668.getCode() || qe.getErrorCode()== QExceptionCode.E3669.getCode();
	}	


	/**
	 * Invoked from onClose. Registry cleanup only happens when the map still points to this very
	 * channel. A stale channel replaced by a newer INIT for the same id must not unregister the
	 * new one. The channel is still marked defunct and stripped of its idle handlers either way.
	 */
	protected void removeChannelOnClose(Channel nettyChannel) {	

		//Do not disconnect or notify any agents if central is shutting down. 
		if (isServerShuttingDown) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Closing time {}", logChannel(nettyChannel));
		}

		// The same timestamp is stored as the last event time and written with the disconnect, so
		// both records agree.
		String eventTimestamp = timeUtilV2.getServerTimeAsString();
	
		String qpChannelId = ClientChannelAttachmentUtil.getQPChannelId(nettyChannel);
		Channel activeChannel = qpChannelId != null ? qpChannelIDToNettyChannel.get(qpChannelId) : null;
		if (activeChannel != null && activeChannel.equals(nettyChannel)) {
			log.debug("Removing {} from internal registries", qpChannelId);
			
			agentStateUpdateTimestampSingleton.getStateUpdateTimestamp(qpChannelId).setLastEventTimestamp(eventTimestamp);
			
			// Removal must come before setDisconnectState, which calls isConnected(qpChannelId).
			// With the entry gone, that check reads false and the agent is persisted as
			// disconnected.
			qpChannelIDToNettyChannel.remove(qpChannelId);
			setDisconnectState(qpChannelId, eventTimestamp);
			notifyDisconnect(qpChannelId);
			// Drops observers still waiting on this channel, so their sendCommand callers end
			// through the observer instead of waiting out the full timeout.
			responseListenerRegistryBean.removeObservers(qpChannelId);
		} else {
			log.debug("Ignoring closed channel {}, it does not match the currently known channel.", qpChannelId);
		}
		
		log.debug("Marking channelId as defunct {}", qpChannelId);
		// Marking the channel defunct makes handleMessage drop messages from it that are still
		// queued in the executors.
		ClientChannelAttachmentUtil.setChannelAsDefunct(nettyChannel);

		log.debug("Removing idlestate handler for channelId {}", qpChannelId);
		removeIdleStateHandler(nettyChannel);

		logActiveChannels();
		if (log.isDebugEnabled()) {
			log.debug("Closure complete {}", logChannel(nettyChannel));
		}
	}

	/**
	 * Both removals are guarded by a lookup, because channels that never sent an INIT lack these
	 * handlers, and ChannelPipeline.remove(String) throws for an unknown name.
	 */
	private void removeIdleStateHandler(Channel nettyChannel) {
		ChannelPipeline pipeline = nettyChannel.getPipeline();
		if (pipeline.get(IDLE_STATE_HANDLER_NAME) != null) {
			pipeline.remove(IDLE_STATE_HANDLER_NAME);
		} 
		if (pipeline.get(CENTRAL_HEARTBEAT_HANDLER_NAME) != null){
			pipeline.remove(CENTRAL_HEARTBEAT_HANDLER_NAME);
		}
	}

	private void logActiveChannels() {
		if (log.isDebugEnabled()) {
			log.debug("Currently holding {} qpChannelId to netty channel mappings", (qpChannelIDToNettyChannel != null ? qpChannelIDToNettyChannel.size() : "0"));
		}
	}

	/**
	 * An unknown channel id means the data is dropped with only a debug log, not an exception.
	 */
	private void sendToAgent(String qpChannelId, Serializable data) throws QException {
		Channel nettyChannel = qpChannelIDToNettyChannel.get(qpChannelId);
		if (nettyChannel != null) {
			sendToAgent(nettyChannel, data);
		} else {
			log.debug("Could not send {}, no registered channel for qpChannelId {}", messageParser.getMessage(data).getBody(), qpChannelId);
		}
	}
	
	private void sendToAgent(Channel nettyChannel, Serializable data) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Sending data [{}] {}.", messageParser.getMessage(data).getBody(), logChannel(nettyChannel));
		}
		sendPacket(data, nettyChannel);
		if (log.isDebugEnabled()) {
			log.debug("Sent data [{}] {}.", messageParser.getMessage(data).getBody(), logChannel(nettyChannel));
		}
	}

	/**
	 * Strings are written as text frames and byte arrays as binary frames copied into a new
	 * buffer. Any other type raises E3321. The write is asynchronous and its future is not
	 * awaited, so write failures are not reported here.
	 */
	private void sendPacket(Serializable data, Channel nettyChannel) throws QException {
		if (!isWebSocketServerRunning()) {
			throw new QException(QExceptionCode.E3666, new String[] { "Sending of packet "
					 + logChannel(nettyChannel) + " failed. " + (isServerShuttingDown ? "Central WebSocket server is shutting down" : "Central WebSocket server is not running") });
		}
		if (data instanceof String) {
			nettyChannel.write(new TextWebSocketFrame((String) data));
		} else if (data instanceof byte[]) {
			nettyChannel.write(new BinaryWebSocketFrame(ChannelBuffers.copiedBuffer((byte[]) data))); 
		} else {
			log.error("Sending of data [{}] failed {}. Unsupported data type {}. Only String or byte[] packet data is supported.",
					messageParser.getMessage(data).getBody(), logChannel(nettyChannel), data.getClass().getName());
			throw new QException(QExceptionCode.E3321, new String[] { data.getClass().getName() });
		}
	}

	/**
	 * The error message reuses the failing message's id, so the agent can pair it with its
	 * request. A null message gives a null id. Failures to build or send the error are only
	 * logged.
	 */
	private void sendError(ChannelHandlerContext ctx, Message message, QException qe) {
		Message error = null;
		Channel nettyChannel = ctx.getChannel();
		try {
			error = messageParser.buildMessage(qe, (Integer) (message != null ? message.getId() : null));
		} catch (Exception e) {
			log.error("Failed to build error message {}.", logChannel(nettyChannel), e);
		}

		if (error != null) {
			try {
				sendPacket(messageParser.buildPacket(error), nettyChannel);
			} catch (QException e) {
				log.error("Failed to send error message {} {}.", error.getBody().toString(), logChannel(nettyChannel), e);
			}
		}
	}


	/**
	 * Only computes timings for trace logging when extended heartbeat is on and the body is
	 * non-empty. It expects at least five comma-separated fields, with the fourth holding the ack
	 * time and the fifth the heartbeat time, each after a colon. For a heartbeat at 1000, an ack
	 * at 1040 and arrival at 1100, it reports 40 ms to the client, 60 ms back and 100 ms in total.
	 */
	private void handleAck(Channel nettyChannel, Message message) throws QException {
		if (nettyChannel == null) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		if (isExtendedHeartbeat && !message.getBody().toString().isEmpty()) {
			String[] fromToQPChIdAckTsHbTs = message.getBody().toString().split(",");
			String hbTs = fromToQPChIdAckTsHbTs[4];
			String ackTs = fromToQPChIdAckTsHbTs[3];
			// A body with fewer fields or non-numeric times throws here, and handleMessage answers
			// that with an E1000 error message.
			long hbTimeMs = Long.parseLong(hbTs.substring(hbTs.indexOf(':') + 1).trim());
			long ackTimeMs = Long.parseLong(ackTs.substring(ackTs.indexOf(':') + 1).trim());
			long timeToClient = ackTimeMs - hbTimeMs;
			long timeFromClient = currentTime - ackTimeMs;
			long totalTimeMs = currentTime - hbTimeMs;
			if (log.isTraceEnabled()) {
				log.trace("Received {} [{}] with id {} {}. Time to client {} ms. Time from client {} ms. Total heartbeat time {} ms.",
						message.getType(), message.getBody(), message.getId(), logChannel(nettyChannel),
						timeToClient, timeFromClient, totalTimeMs);
			}
		}
	}

	/**
	 * Stamps the event with qAgentId, which is the channel id with any daemon suffix stripped,
	 * before publishing it to subscribers.
	 */
	private void handleEvent(Channel nettyChannel, Message message) throws QException {
		Event e = (Event) message.getBody();
		e.setParameter("qAgentId", getAgentId(nettyChannel));
		if (log.isTraceEnabled()) {
			log.trace("Received event [{}] {}", e, logChannel(nettyChannel));
		}
		eventListenerRegistryBean.notifySubscriber(e);
	}

	/**
	 * Returns null when the channel has no id. Ids ending in "daemon" lose the suffix and the
	 * separator character before it. For example, "42-daemon" has "daemon" at index 3, so
	 * substring(0, 2) gives "42".
	 */
	String getAgentId(Channel channel) {
		String qpChannelId = ClientChannelAttachmentUtil.getQPChannelId(channel);

		// Strip the "-daemon" suffix for daemon connections
		if (qpChannelId != null) { 
			if (qpChannelId.endsWith("daemon")) { // this is a daemon
				qpChannelId = qpChannelId.substring(0, qpChannelId.indexOf("daemon")-1);
			}
		}

		return qpChannelId;
	}

	/**
	 * Registration runs first, so for an INIT getAgentId already sees the new id. The reply reuses
	 * the command's message id. If the handler throws, no reply is built here, and handleMessage
	 * sends an ERROR message instead.
	 */
	private void handleCommand(Channel nettyChannel, Message message) throws QException {
		QPCommand command = (QPCommand) message.getBody();
		registerChannelOnInit(nettyChannel, command);
		String agentId = getAgentId(nettyChannel);
		command.setParameter("qAgentId", agentId);
		if (log.isTraceEnabled()) {
			log.trace("Received command \n [{}] \n {}.", command, logChannel(nettyChannel));
		}
		Result result = null;
		ThreadState threadState = null ;
		try{
			// The handler runs under a Shiro ThreadState. The finally block restores it, so the
			// pooled executor thread does not carry this subject into the next task.
			threadState = determineAndCreateThreadState(command, agentId);
			result = commandHandlerRegistryBean.notifyHandler(command);
		}finally {
			if(threadState != null) {
				threadState.restore();
			}
		}
		
		Message resultMessage = messageParser.buildMessage(result, (Integer) message.getId());
		Serializable packet = messageParser.buildPacket(resultMessage);
		if (log.isTraceEnabled()) {
			log.trace("Sending response \n [{}] \n {}.", ResultUtil.processIncomingResult((QPResult) result), logChannel(nettyChannel));
		}
		sendPacket(packet, nettyChannel);
	}

	/**
	 * Uses the proxied principal carried in the command when one is set. Otherwise it creates an
	 * anonymous state tied to the originating agent id.
	 */
	private ThreadState determineAndCreateThreadState(QPCommand command, String originatingHost) throws QException {
		
		if(proxyOriginUtil.isProxiedSecurityPrincipalSet(command)) {	
			return proxyOriginUtil.createThreadStateFromProxiedCall(command);		      
		} 

		return proxyOriginUtil.createAnonymousThreadStateFromProxiedCall(originatingHost);
	}

	/**
	 * Does nothing for commands other than INIT. Otherwise it stores the id on the channel
	 * attachment, replaces any earlier channel for that id in the map, deals with the old channel,
	 * adds the central idle and heartbeat handlers and removes the agent heartbeat handler.
	 */
	void registerChannelOnInit(Channel nettyChannel, Command command) throws QException {
		if (!"INIT".equals(command.getCommand())) {
			return;
		}
		String qpChannelId = getQPChannelIdFromCommand(command);

		ClientChannelAttachmentUtil.setQPChannelId(nettyChannel, qpChannelId);

		// ConcurrentHashMap.put returns the previous channel atomically, so of two INITs racing
		// for one id, the later one always sees the earlier one as old.
		Channel oldChannel = qpChannelIDToNettyChannel.put(qpChannelId, nettyChannel);

		closeOldChannel(nettyChannel, qpChannelId, oldChannel);
		addCentralHeartbeatHandlers(nettyChannel, qpChannelId);
		removeAgentHeartbeatHandler(nettyChannel);

		if (log.isDebugEnabled()) {
			log.debug("Registration {} complete.", logChannel(nettyChannel));
		}
	}

	/**
	 * Takes channelId and falls back to qAgentId. The value "0" is rejected with E3668. A null
	 * from both parameters is returned unchanged.
	 */
	private String getQPChannelIdFromCommand(Command command) throws QException {
		String qpChannelId = (String) command.getParameter("channelId");
		if (qpChannelId == null) {
			qpChannelId = (String) command.getParameter("qAgentId");
		}
		if ("0".equals(qpChannelId)) { // Invalid qpChannelId
			throw new QException(QExceptionCode.E3668, new String[]{qpChannelId});
		}
		return qpChannelId;
	}

	/**
	 * A repeated INIT on the same channel, or an id with no earlier channel, needs nothing. An old
	 * channel that supports central heartbeat is closed, and its onClose then sees the map
	 * pointing at the new channel and skips cleanup. Other old channels stay open but lose their
	 * idle handlers.
	 */
	void closeOldChannel(Channel nettyChannel, String qpChannelId, Channel oldChannel) {
		if (oldChannel == null || oldChannel == nettyChannel) {
			return;
		}
		if (ClientChannelAttachmentUtil.doesChannelSupportCentralHeartbeat(oldChannel)) {
			log.warn("Overwrite {}!", logChannel(oldChannel));
			oldChannel.close();
		} else {
			removeIdleStateHandler(oldChannel);
				log.debug("Will not close channel \"{}\" with id \"{}\" due to agent that sends heartbeat", oldChannel, qpChannelId);
		}
	}

	/**
	 * Skipped for the id "central" and for channels that already have an idle handler, for example
	 * after a repeated INIT. The idle handler goes first and the heartbeat handler right after it,
	 * so idle events reach the heartbeat handler. Only central-heartbeat clients get a writer idle
	 * time.
	 */
	void addCentralHeartbeatHandlers(Channel nettyChannel, String qpChannelId) {
		ChannelPipeline channelPipeline = nettyChannel.getPipeline();
		if (!qpChannelId.equals("central") && channelPipeline.get(IDLE_STATE_HANDLER_NAME) == null) {
			IdleStateHandler idleStateHandler = null;
			if (ClientChannelAttachmentUtil.doesChannelSupportCentralHeartbeat(nettyChannel)) {	
				idleStateHandler = getIdleStateHandler(writerIdleTimeMs);
			} else {
				idleStateHandler = getIdleStateHandler(WRITER_IDLE_TIME_DISABLED);
			}
			channelPipeline.addFirst(IDLE_STATE_HANDLER_NAME, idleStateHandler);
			channelPipeline.addAfter(IDLE_STATE_HANDLER_NAME, CENTRAL_HEARTBEAT_HANDLER_NAME, centralHeartbeatHandler);
		} 
	}

	/**
	 * Each channel gets its own handler instance, all scheduled on the shared timer. The field
	 * values current at INIT time are used.
	 */
	IdleStateHandler getIdleStateHandler(long writerIdleTimeMs) {
		//if readerIdleTime is 0 that mean disalbe the idle check
		return new IdleStateHandler(timer, readerIdleTimeMs, writerIdleTimeMs, ALL_IDLE_TIME_DISABLED, TimeUnit.MILLISECONDS);
	}


	/**
	 * Only clients that support central heartbeat lose the agent heartbeat handler. Other clients
	 * keep it.
	 */
	void removeAgentHeartbeatHandler(Channel nettyChannel) {
		if (ClientChannelAttachmentUtil.doesChannelSupportCentralHeartbeat(nettyChannel) && (nettyChannel.getPipeline().get(AGENT_HEARTBEAT_HANDLER_NAME) != null)) {
			nettyChannel.getPipeline().remove(AGENT_HEARTBEAT_HANDLER_NAME);
		} 
	}

	/**
	 * The content type must name a ResultType constant, because valueOf throws for any other name
	 * and handleMessage turns that into E1000. The token is rebuilt from the channel id and
	 * message id, matching the one sendCommand registered.
	 */
	private void handleResponse(Channel nettyChannel, Message message) {
		QPResult r = new QPResult(message.getBody());
		if (message.getContentType() != null) {
			r.setResultType(ResultType.valueOf(message.getContentType()));
		}
		if (log.isDebugEnabled()) {
			log.debug("Received response \n [{}] \n for message id {} {}.", r.toString(), message.getId(), logChannel(nettyChannel));
		}
		String qpChannelId = ClientChannelAttachmentUtil.getQPChannelId(nettyChannel);
		Integer commandSequenceNumber = (Integer) message.getId();
		CommandToken commandToken = new CommandToken(qpChannelId, commandSequenceNumber);
		responseListenerRegistryBean.publishResult(commandToken, r);
	}

	/**
	 * Errors without an id are ignored, because there is no pending command to pair them with. A
	 * null body becomes E1330 with "Undefined". The published exception is later thrown to the
	 * sendCommand caller by handleResponse(Serializable).
	 */
	private void handleErrorMessage(Channel nettyChannel, Message message) {
		if (message.getId() != null) { // Only handle error message if an id exists
			QException q = null;
			if (message.getBody() == null) {
				q = new QException(QExceptionCode.E1330, new String[]{"Undefined"});
			} else {
				q = new ExceptionMessageParser().createExceptionFromMessage(message.getBody().toString());
			}
			if (log.isDebugEnabled()) {
				log.debug("Received error \n [{}] \n for message id {} {}", message.getBody().toString(), message.getId(), logChannel(nettyChannel));
			}
			String qpChannelId = ClientChannelAttachmentUtil.getQPChannelId(nettyChannel);
			Integer commandSequenceNumber = (Integer) message.getId();
			CommandToken commandToken = new CommandToken(qpChannelId, commandSequenceNumber);
			responseListenerRegistryBean.publishException(commandToken, q);
		}
	}

	/**
	 * Daemon ids are mapped to their agent id through DaemonUtil, and all other ids are treated as
	 * jiql connections. The status is written only when AgentConnectionUtil reports a change.
	 * Inner failures are logged with the stack trace, and the outer Throwable catch keeps close
	 * handling going whatever fails.
	 */
	private void setDisconnectState(String qpChannelId, String eventTimestamp) {

		log.debug("Persisting state change for {}", qpChannelId);
		boolean isJiql = !DaemonUtil.isDaemon(qpChannelId);
		String agentId = (isJiql ? qpChannelId : DaemonUtil.getAgentIdFromDaemonId(qpChannelId));
		try {
			QueueAgentJpa agent = (QueueAgentJpa) queueAgentJpaDao.findById(agentId);
			// Usually false, since removeChannelOnClose has just removed the entry. It is true
			// only if a new INIT for the same id registered in between.
			boolean isConnected = isConnected(qpChannelId);	
			boolean connectionChanged = (isJiql 
					? AgentConnectionUtil.isJiqlConnectionChanged(agent, isConnected)
							: AgentConnectionUtil.isDaemonConnectionChanged(agent, isConnected));
			if (connectionChanged) {
				try {
					if (isJiql) {
						agentManager.updateJiqlConnectionStatus(agent, agent.getName(), isConnected, null, eventTimestamp);
					} else {
						agentManager.updateDaemonConnectionStatus(agent, agent.getName(), isConnected, null, null, eventTimestamp);
					}
				} catch (Exception e) {
					log.error("Failed to update {} with id {} while checking web socket connections.",
							(isJiql ? "jiql" : "daemon"), agentId, QException.getQPStackTrace(e));
				}
			}
		} catch (Throwable e) {
			log.error("Failed to change connection status for {}", qpChannelId, e);
		}
	}

	/**
	 * Builds the log suffix for a channel, naming its channel id when the attachment has one.
	 */
	private String logChannel(Channel nettyChannel) {
		return "on netty channel " + nettyChannel
				+ (ClientChannelAttachmentUtil.getQPChannelId(nettyChannel) != null
						? " with qpChannelId " + ClientChannelAttachmentUtil.getQPChannelId(nettyChannel)
						: " without qpChannelId");
	}

	
	@Override
	@Lock(LockType.READ)
	public boolean isWebSocketServerRunning() {
		return serverChannel != null ? (serverChannel.getAttachment() != null
				&& serverChannel.getAttachment() instanceof Boolean && serverChannel.getAttachment().equals(Boolean.TRUE))
				: false;
	}

	/**
	 * The Netty-facing handler at the end of each pipeline. Commands and events go to the executor
	 * pools. Responses, errors and acks are handled directly on the calling Netty thread, and
	 * closes and exceptions feed back into the outer class.
	 */
	class CentralServerWebSocketHandler extends WebSocketServerHandler {

		public static final double UTILIZATION_WARNING_THRESHOLD = 0.9;
		private final PeriodicLogger periodicLogger = new PeriodicLogger(log);

		@Override
		protected void onConnect(ChannelHandlerContext ctx, String qpChannelId, String clientVersion, boolean centralHeartbeat) {
			ClientChannelAttachment channelAttachment = new ClientChannelAttachment(qpChannelId, clientVersion, centralHeartbeat);
			Channel channel = ctx.getChannel();
			channel.setAttachment(channelAttachment);
			if (log.isDebugEnabled()) {
				log.debug("Connect request {}", logChannel(channel));
			}
		}

		@Override
		protected void onMessage(final ChannelHandlerContext ctx, final Message message) {
			if (log.isTraceEnabled()) { 
				log.trace("Received message from {}, nettyChannelId {}, message is: {}", logChannel(ctx.getChannel()), ctx.getChannel(), message);
			}
			// Null messages are dropped. RESPONSE, ERROR and ACK skip the pools, so a reply can
			// complete its observer even while the command pools are saturated.
			if (message != null) {
				switch (message.getType()) {
				case COMMAND: {
					handleCommandMessage(ctx, message);
					break;
				}
				case EVENT: {
					handleEventMessage(ctx, message);
					break;
				}
				default: {
					handleMessage(ctx, message);
					break;
				}
				}
			}
		}

		/**
		 * Events go to eventExecutor. With more than one thread, two events from the same channel
		 * may be handled out of order.
		 */
		private void handleEventMessage(final ChannelHandlerContext ctx, final Message message) {
			eventExecutor.submit(new Runnable() {
				@Override
				public void run() {
					handleMessage(ctx, message);
					logMessageExecutorStats(); 
				}
			});
			monitorThreadLevel((ThreadPoolExecutor)eventExecutor, "ws.central.event.executor.threads");
		}

		/**
		 * The body must be a QPCommand. DAEMON, QAGENT_MANAGER and MEDIA commands use
		 * initCommandExecutor, and all other types share otherCommandExecutor, so a backlog of one
		 * kind does not hold up the other.
		 */
		private void handleCommandMessage(final ChannelHandlerContext ctx, final Message message) {
			QPCommand c = (QPCommand)message.getBody();
			switch (c.getCommandType()) {
			case DAEMON:
			case QAGENT_MANAGER:
			case MEDIA: {
				initCommandExecutor.submit(new Runnable() {
					@Override
					public void run() {
						handleMessage(ctx, message);
						logMessageExecutorStats(); 
					}
				});
				monitorThreadLevel((ThreadPoolExecutor)initCommandExecutor, "ws.central.init.command.executor.threads");
				break;
			}
			default: { 
				otherCommandExecutor.submit(new Runnable() {
					@Override
					public void run() {
						handleMessage(ctx, message);
						logMessageExecutorStats();
					}
				});
				monitorThreadLevel((ThreadPoolExecutor)otherCommandExecutor, "ws.central.other.command.executor.threads");
				break;
			}
			}
		}

		/**
		 * Compares active threads with the core size, which equals the maximum for the fixed pools
		 * used here. Equal counts as full. Otherwise it warns at 90% or at one below the core
		 * size. With core 10, 9 active warns and 10 is full. With core 3, 2 active warns through
		 * the second rule.
		 */
		public void monitorThreadLevel(ThreadPoolExecutor commandExecutor, String executorIdentifier) {
			int activeCount = commandExecutor.getActiveCount();
			int maxConcurrentThreads = commandExecutor.getCorePoolSize(); 

			if (isFull(activeCount, maxConcurrentThreads)) { 
				int waitingTasks = commandExecutor.getQueue().size();
				// The key is the executor's hashCode plus the type name, so each pool and warning
				// kind has its own periodic log entry.
				String logMessageKey = createExecutorMessageGroupId(commandExecutor.hashCode(), ExecutorLoggingMessageType.FULL);
				String logMessage = MessageFormat.format("The number of concurrently processed commands is at maximum of the configured maximum ({0}) with {1} queueing for {2}",maxConcurrentThreads, waitingTasks, executorIdentifier);
				logWarning(logMessageKey, logMessage);
			} else if (isAboveWarningThreshold(activeCount, maxConcurrentThreads)) {
				String logMessageKey = createExecutorMessageGroupId(commandExecutor.hashCode(), ExecutorLoggingMessageType.THRESHOLD_90);
				String logMessage = MessageFormat.format("The number of concurrently processed commands is above 90% of the configured maximum ({0} out of {1}) for {2}",activeCount, maxConcurrentThreads, executorIdentifier);
				logWarning(logMessageKey, logMessage);
			}
		}

		private void logWarning(String logMessageKey, String logMessage) {
			PeriodicLogMessage periodicLogMessage = new PeriodicLogMessage(logMessageKey, logMessage, PeriodicLogger.LogLevel.WARN);
			periodicLogger.log(periodicLogMessage);
		}

		private String createExecutorMessageGroupId(int messageIdentifier, ExecutorLoggingMessageType type) {
			return messageIdentifier + type.name();
		}

		private boolean isFull(int activeCount, int maxConcurrentThreads) {
			return activeCount == maxConcurrentThreads;
		}

		private boolean isAboveWarningThreshold(int activeCount, int maxConcurrentThreads) {
			// With a core size of 1, zero active threads already satisfies the second condition,
			// because 0 >= 0.
			return (activeCount >= (UTILIZATION_WARNING_THRESHOLD * maxConcurrentThreads)) || (activeCount >= maxConcurrentThreads - 1);
		}

		/**
		 * Only counts while debug is on. Every 1001st task resets the counter to 0 and logs the
		 * queue length of the three message pools.
		 */
		private void logMessageExecutorStats() {
			if (log.isDebugEnabled()) {
				int count = threadPoolExecutorCounter.incrementAndGet();
				if (count > 1000) {
					threadPoolExecutorCounter.set(0);
					logThreadPoolQueueSize(initCommandExecutor, "INIT");
					logThreadPoolQueueSize(otherCommandExecutor, "NON-INIT");
					logThreadPoolQueueSize(eventExecutor, "EVENT");
				}
			}
		}

		private void logThreadPoolQueueSize(ExecutorService executorService, String name) {
			ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;
			// The cast holds because all three pools come from Executors.newFixedThreadPool, which
			// returns a ThreadPoolExecutor.
			log.debug("Current {} queue size: {}", name, threadPoolExecutor.getQueue().size());
		}

		@Override
		protected void onMessage(ChannelHandlerContext ctx, final WebSocketFrame frame) {
		}

		@Override
		protected void onClose(ChannelHandlerContext ctx) {
			removeChannelOnClose(ctx.getChannel());
		}

		@Override
		protected void onException(ChannelHandlerContext ctx, ExceptionEvent e) {
			final Channel nettyChannel = ctx.getChannel();
			if (log.isDebugEnabled()) {
				log.debug("Exception {}.", logChannel(nettyChannel), e.getCause());
			}
		}

		@Override
		public String getWebSocketPath() {
			return "/wsCentral";
		}

		@Override
		public String getSupportedWebSocketApplicationProtocols() {
			return "qmb";
		}

	}

	/**
	 * Sits right after the IdleStateHandler in registered pipelines. A read timeout closes the
	 * channel and a write timeout sends a HEARTBEAT.
	 */
	class CentralHeartbeatHandler extends IdleStateAwareChannelHandler {

		@Override
		public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent event) {
			Channel nettyChannel = event.getChannel();
			if (log.isTraceEnabled()) {
				log.trace("Idle timeout [{}] on channel {}", event.getState().name(), logChannel(nettyChannel));
			}
			// ALL_IDLE is disabled in getIdleStateHandler, so only these two states arrive.
			if (event.getState() == IdleState.READER_IDLE) {
				handleReadTimeout(nettyChannel);
			} else if (event.getState() == IdleState.WRITER_IDLE) {
				sendHeartbeat(nettyChannel);
			}
		}
		/**
		 * If nothing has been read within the client timeout, close the channel
		 */

		protected void handleReadTimeout(Channel nettyChannel) {
			if (log.isTraceEnabled()) {
				log.trace("ReaderIdle {}, closing!", logChannel(nettyChannel));
			}
			// Closing triggers onClose, which unregisters the channel and persists the disconnect.
			nettyChannel.close();
			logActiveChannels();
		}

		/**
		 * Sends a heartbeat on the channel
		 */

		private void sendHeartbeat(Channel nettyChannel) {
			// All failures are caught and logged, so a failed heartbeat never propagates into the
			// timer thread that raised the idle event.
			try {
				String message = "";
				if (isExtendedHeartbeat) {
					// get extended hb message, otherwise empty string as message
					message = getExtendedHeartbeat(nettyChannel);
				}
				// Heartbeats draw ids from their own counter and never shift command sequence
				// numbers.
				int heartbeatSequenceNumber = previousHeartbeatSequenceNumber.incrementAndGet();
				Message heartbeatMessage = new QPMessage(heartbeatSequenceNumber, MessageType.HEARTBEAT, message);
				Serializable heartbeatPacket = messageParser.buildPacket(heartbeatMessage);

				if (isExtendedHeartbeat) {
					if (log.isTraceEnabled()) {
						log.trace("Sending {} [{}] with id {} {}.", heartbeatMessage.getType(), heartbeatMessage.getBody(),
								heartbeatMessage.getId(), logChannel(nettyChannel));
					}
				}
				sendPacket(heartbeatPacket, nettyChannel);
			} catch (Exception e) {
				log.error("Failed to send heartbeat {}", logChannel(nettyChannel), e);
			}
		}

		/**
		 * Builds "fromAddress: ..., toAddress: ..., to: <channel id>, timestamp: <millis>". The
		 * comma-separated fields are what handleAck later splits.
		 */
		private String getExtendedHeartbeat(Channel nettyChannel) {			
			String fromAddress = nettyChannel.getLocalAddress().toString();
			String toAddress = nettyChannel.getRemoteAddress().toString();

			return "fromAddress: " + fromAddress + ", toAddress: " + toAddress + ", to: "
					+ ClientChannelAttachmentUtil.getQPChannelId(nettyChannel) + ", timestamp: "
					+ System.currentTimeMillis();
		}

	}

	
	/**
	 * Package-private accessors that replace or expose collaborators normally set by the container
	 * or by connect().
	 */
	void setCentralSystemManager(CentralSystemManager centralSystemManager) {
		this.centralSystemManager = centralSystemManager;
	}

	void setQpChannelIDToNettyChannel(Map<String, Channel> qpChannelIDToNettyChannel) {
		this.qpChannelIDToNettyChannel = qpChannelIDToNettyChannel;
	}

	CentralServerWebSocketHandler getCentralWebSocketHandler() {
		return centralWebSocketHandler;
	}

	CentralHeartbeatHandler getCentralHeartbeatHandler() {
		return centralHeartbeatHandler;
	}

	ScheduledThreadPoolExecutor getCommandFutureThreadPool() {
		return commandFutureThreadPool;
	}

	void setCommandFutureThreadPool(ScheduledThreadPoolExecutor commandFutureThreadPool) {
		this.commandFutureThreadPool = commandFutureThreadPool;
	}

	void setWriterIdleTimeMs(long writerIdleTimeMs) {
		this.writerIdleTimeMs = writerIdleTimeMs;
	}

}
