/*
 * Opens a client WebSocket to a ws or wss URI over Netty 3, sends Message objects as text or
 * binary frames and passes received frames to a callback. connect builds a version 13 handshaker
 * that carries the channel id and client version as headers. createConnection then builds the
 * bootstrap and pipeline, and performHandshake connects and blocks for up to ten seconds waiting
 * for the handshake. The inner handler runs on Netty worker threads, finishes the handshake under
 * handshakeLock and signals handshakeFinished, which wakes the waiting connect call. Connection
 * state is worked out on demand from the handshaker and channel, and disconnect closes the channel
 * and releases the thread pools and timer.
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

/**
 * Represents a web socket connection
 */
public class WebSocketConnectionBean {

  private static final Logger log = LoggerFactory
          .getLogger(WebSocketConnectionBean.class);

  /**
   * In case the web socket does not read anything from the socket within this timeout, a {@link org.jboss.netty.handler.timeout.ReadTimeoutException} will be raised.
   */
  private static final long DEFAULT_READ_TIMEOUT_MS = 90000L;
  
  /**
   * Milliseconds without any read before the read timeout handler fires; the constructor always
   * overwrites this 90000 default.
   */
  private long heartbeatTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
  private URI url;
  private ClientBootstrap bootstrap;
  private ReadTimeoutHandler heartbeatTimeoutHandler;
  private WebSocketCallbackBean callback;
  /**
   * Channel of the latest connect attempt; the handler compares incoming events against it, so
   * events from an earlier channel are ignored.
   */
  private Channel channel;
  /**
   * Set by connect and cleared by cleanup, so a null handshaker makes isConnected report false.
   */
  private WebSocketClientHandshaker handshaker;
  /**
   * Passed to the callback from the inner handler, where a bare this would be the handler instead
   * of the bean.
   */
  private WebSocketConnectionBean self = this;
  /**
   * Used only to decide whether the heartbeat read timeout is installed; connect takes its own
   * channel id for the headers.
   */
  private String channelId;

  final Lock handshakeLock = new ReentrantLock();
  /**
   * Awaited by performHandshake and signalled by the handler after each finishHandshake attempt.
   */
  final Condition handshakeFinished = handshakeLock.newCondition();
  /**
   * Decides both the packet format and whether frames go out as binary or text.
   */
  private MessageParser messageParser = new BIJSONMessageParser();

  /**
   * Constructor that needs the connection url, heartbeat timeout, callback and channel id.
   *
   * @param connectionURI connection url
   */
  public WebSocketConnectionBean(URI connectionURI, long heartbeatTimeoutMs, WebSocketCallbackBean callback, String channelId) {
    // No connection is opened here; connect must be called before send can succeed.
    this.url = connectionURI;
    this.heartbeatTimeoutMs = heartbeatTimeoutMs;
    this.callback = callback;
    this.channelId = channelId;
  }

  /**
   * Attempts to connect to the url using the web socket
   *
   * @return true if successful connection
   */
  public boolean connect(String channelId, String version) {
    // Any failure other than a URI syntax error is logged at debug and reported as false,
    // including an unsupported scheme rejected by createConnection.
    try {
      log.debug("Connecting");
      Map<String, String> connectHeaders = getCustomConnectHeaders(channelId, version);
      // Version 13 handshake with subprotocol qmb, extensions not allowed, and the custom headers
      // sent with the upgrade request.
      handshaker = new WebSocketClientHandshakerFactory().newHandshaker(
              url, WebSocketVersion.V13, "qmb", false, connectHeaders);
      // The handshaker must exist first, since the pipeline factory reads the field when each
      // channel's pipeline is built.
      createConnection(url);
      log.debug("connection created");
      boolean isHandshakeSuccessful = performHandshake();
      log.debug("Connect result : " + Boolean.toString(isHandshakeSuccessful));
      return isHandshakeSuccessful;
    } catch (URISyntaxException e) {
      throw new QRuntimeException(e.getMessage());
    } catch (Exception e) {
      log.debug("Exception while attempting to connect : {}", e.getMessage());
      return false;
    }
  }

  private Map<String, String> getCustomConnectHeaders(String channelId, String version) {
    // Header names match those read by WebSocketServerHandler, which treats a present channel id
    // header as a central heartbeat.
    Map<String, String> map = new HashMap<>();
    map.put("qp.channel.id", channelId);
    map.put("qp.client.version", version);
    return map;
  }

  /**
   * Creates the connection
   *
   * @param url
   */
  private void createConnection(URI url) {
    String protocol = url.getScheme();
    // Only the lowercase schemes ws and wss pass; the comparison is case-sensitive.
    if (!isValidProtocol(protocol)) {
      throw new IllegalArgumentException("Unsupported protocol: " + protocol);
    }
    // Each call creates new boss and worker cached pools, released later through
    // bootstrap.releaseExternalResources in cleanup or after a failed connect.
    NioClientSocketChannelFactory socketChannelFactory = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("wsc-netty-boss")),
            Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("wsc-netty-worker"))
    );
    bootstrap = new ClientBootstrap(socketChannelFactory);
    setPipelineFactory(bootstrap);

  }

  private boolean isValidProtocol(String protocol) {
    return protocol.equals("ws") || protocol.equals("wss");
  }

  private void setPipelineFactory(ClientBootstrap bootstrap) {
    bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
      public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        // Inbound HTTP responses are decoded and aggregated up to 1 MiB, so the handshake response
        // reaches the handler as a single HttpResponse.
        pipeline.addLast("decoder", new HttpResponseDecoder());

        pipeline.addLast("aggregator",
                new HttpChunkAggregator(1024 * 1024));
        pipeline.addLast("encoder", new HttpRequestEncoder());
        // Each channel gets a new handler bound to the handshaker that is current when the
        // pipeline is created.
        pipeline.addLast("ws-handler",
                new WebSocketClientHandler(handshaker));
        return pipeline;
      }
    });
  }

  private void addHeartbeatReadTimeoutHandler(Channel channel) {
    // The timeout is installed lazily on the first WebSocket frame, so it only applies once
    // traffic has started; the id central never gets one, and the name check keeps later frames
    // from adding duplicates.
    if ("central".equals(channelId) || channel.getPipeline().get("readTimeoutHandler") != null) {
      return;
    }
    // Each installation creates its own HashedWheelTimer, which cleanup releases through the
    // handler.
    heartbeatTimeoutHandler = new ReadTimeoutHandler(new HashedWheelTimer(), heartbeatTimeoutMs, TimeUnit.MILLISECONDS);
    // Placed first in the pipeline so raw reads reset the timer before any decoding.
    channel.getPipeline().addFirst("readTimeoutHandler", heartbeatTimeoutHandler);
  }

  /**
   * Returns true only when the TCP connect succeeds and, within ten seconds, the handshake future
   * is done and successful and the handshaker reports completion.
   */
  private boolean performHandshake() throws Exception {
    log.debug("Acquiring semaphore.");
    // The lock is taken before connecting, so the handler cannot process the handshake response
    // and send its signal before this thread is waiting; awaitNanos releases the lock during the
    // wait.
    handshakeLock.lock();
    boolean isConnected = false;
    boolean timedOut = false;
    long nanosToWaitUntilGivingUp = TimeUnit.SECONDS.toNanos(10L);
    try {
      if (log.isDebugEnabled()) {
        log.debug("Connecting WebSocket {}", url.toASCIIString());
      }
      // url.getPort() is -1 when the URI has no explicit port; the scheme's default port is used.
      int port = url.getPort();
      if (port == -1) {
        port = "wss".equals(url.getScheme()) ? 443 : 80;
      }
      ChannelFuture future = bootstrap.connect(new InetSocketAddress(url.getHost(), port));
      // Stored before the connect completes, so handler events for this channel already match the
      // field.
      channel = future.getChannel();
      if (!future.awaitUninterruptibly().isSuccess()) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to connect WebSocket {}", url.toASCIIString(), future.getCause());
        }
        // After a failed connect only the bootstrap resources are released; the field keeps the
        // failed channel, so isConnected stays false.
        bootstrap.releaseExternalResources();
        isConnected = false;
      } else {
        // If the connect succeeded but the channel is no longer connected, the method returns
        // false at once, without a timeout.
        if (channel.isConnected()) {
          log.debug("Channel is connected");
          ChannelFuture handshakeFuture = handshaker.handshake(channel);
          log.debug("Starting to wait for handshake completion");
          // After each wakeup, a handshake that is still incomplete is waited on again with the
          // remaining time. For example, with a 10 s budget and a wake at 3 s, the next wait gets
          // about 7e9 nanoseconds.
          while (!handshaker.isHandshakeComplete() && nanosToWaitUntilGivingUp > 0L) {
            nanosToWaitUntilGivingUp = handshakeFinished.awaitNanos(nanosToWaitUntilGivingUp);
            log.debug("Waited for web socket handshake to finish, {}ms left to sleep.", nanosToWaitUntilGivingUp);
          }
          // A positive remainder means the loop ended because the handshake completed; zero or
          // less means the ten seconds ran out.
          if (nanosToWaitUntilGivingUp > 0L) {
            log.trace("Handshake finished. IsDone {}, IsSuccess {}, IsHandshakeComplete {}",
                    new Object[]{handshakeFuture.isDone(), handshakeFuture.isSuccess(), handshaker.isHandshakeComplete()});
            isConnected = handshakeFuture.isDone() && handshakeFuture.isSuccess() && handshaker.isHandshakeComplete();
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
    // The channel and thread pools of a timed-out handshake are released after the unlock, since
    // a worker thread may be waiting for the lock and the release waits for it.
    if (timedOut) {
      disconnect();
    }
    return isConnected;
  }

  /**
   * Sends a message through the connection
   *
   * @param message to send
   */
  public void send(Serializable message) {
    // The frame is built before the state check, so a packet failure throws QRuntimeException even
    // when not connected; the write is asynchronous and its future is not checked.
    WebSocketFrame frame = createWebSocketFrame(message);
    if (isConnected()) {
      channel.write(frame);
    } else {
      throw new IllegalStateException("Could not connect to URL: " + url + " Reason: " + getIllegalState());
    }
  }

  /**
   * Creates a web socket frame from the incoming message
   *
   * @param message the message to create a web socket frame from
   * @return a web socket frame created from the message
   */
  private WebSocketFrame createWebSocketFrame(Serializable message) {
    Object o = null;
    try {
      // The cast accepts only Message instances; with binary encoding the packet must be a byte
      // array, which is copied into the frame buffer.
      Serializable packet = messageParser.buildPacket((Message) message);
      if (messageParser.isBinaryEncoding()) {
        o = new BinaryWebSocketFrame(ChannelBuffers.copiedBuffer((byte[]) packet));
      } else {
        o = new TextWebSocketFrame(packet.toString());
      }
    } catch (QException e) {
      log.error("Could not create web socket frame", e);
      throw new QRuntimeException(e.getMessage());
    }
    return (WebSocketFrame) o;
  }

  /**
   * Returns the reason for some illegal state, or an empty string if there is none.
   * @return the reason
   */
  private String getIllegalState() {
    // Checks run in a fixed order and only the first failure is reported, so an empty string means
    // every check passed, which isConnected relies on.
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
   * Disconnects the connection
   */
  public void disconnect() {
    log.trace(this + ".disconnect(), socket=" + this.toString());
    // The channel is closed before cleanup releases the worker pools it runs on.
    close();
    cleanup();
  }

  /**
   * Closes the channel if any exists
   */
  private void close() {
    if (channel != null) {
      try {
        log.debug("Closing channel {}", channel);
        channel.close();
      } catch (Exception e) {
        // The stack trace is logged only when debug is enabled; otherwise only the exception
        // message appears, at error level either way.
        if (log.isDebugEnabled()) {
          log.error("Unable to close channel " + channel, e);
        } else {
          log.error("Unable to close channel {}: {}", channel, e.getMessage());
        }
      }
    }
  }

  /**
   * Cleans up the channel
   */
  private void cleanup() {
    if (bootstrap != null) {
      log.debug("Releasing bootstrap resources.");
      bootstrap.releaseExternalResources();
    }
    if (heartbeatTimeoutHandler != null) {
      log.debug("Releasing heartbeat timeout handler.");
      heartbeatTimeoutHandler.releaseExternalResources();
    }
    log.debug("Cleanup done.");
    // Only the handshaker is cleared; the channel and bootstrap fields stay set, and isConnected
    // reports a null handshaker afterwards.
    handshaker = null;
  }

  /**
   * If connected
   *
   * @return true if connected
   */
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

  /**
   * Get the underlying Netty {@link org.jboss.netty.channel.Channel}
   *
   * @return channel
   */
  public Channel getChannel() {
    return this.channel;
  }

  private boolean isWebSocketFrame(MessageEvent messageEvent) {
    return (messageEvent.getMessage() instanceof WebSocketFrame);
  }

  /**
   * Handles all invalid messages from the web socket
   *
   * @param messageEvent
   */
  private void handleInvalidMessage(MessageEvent messageEvent) {
    // Reached for inbound messages after the handshake that are not WebSocket frames; they are
    // logged and dropped.
    log.warn("Unexpected message received");

    if (messageEvent.getMessage() instanceof HttpResponse) {
      log.debug("HttpResponse, " + getHttpResponseErrorMessage(messageEvent));
    } else {
      log.debug("Response class: " + messageEvent.getClass().getName()
              + ", message: " + messageEvent.getMessage().toString());
    }
  }

  private String getHttpResponseErrorMessage(MessageEvent messageEvent) {
    HttpResponse response = (HttpResponse) messageEvent.getMessage();
    // Reads the whole body as UTF-8; the aggregator bounds it to 1 MiB.
    String errorMessage = "(status=" + response.getStatus() + ", content=" + response
            .getContent().toString(CharsetUtil.UTF_8) + ")";
    return errorMessage;
  }

  /**
   * Inner class so it can use the bean's lock, condition, channel and callback; one instance is
   * created per pipeline.
   */
  class WebSocketClientHandler extends SimpleChannelUpstreamHandler {

    private final WebSocketClientHandshaker handshaker;

    WebSocketClientHandler(WebSocketClientHandshaker handshaker) {
      this.handshaker = handshaker;
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
      Channel disconnectedChannel = ctx.getChannel();
      // Only the channel currently held in the field raises a disconnect event; a channel replaced
      // by a later connect is ignored.
      if(disconnectedChannel != null && disconnectedChannel == channel) {
        if(log.isDebugEnabled()) {
          log.debug("ENTER - channelDisconnected() - current channel disconnected: {}", disconnectedChannel);
        }
        callback.sendDisconnectEvent();
      } else {
        if(log.isDebugEnabled()) {
          log.debug("ENTER - channelDisconnected() - previous channel disconnected: {}, ignoring.", disconnectedChannel);
        }
      }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent messageEvent) throws Exception {
      // Every inbound message takes the same lock as performHandshake, so the handshake response
      // is handled only while the connecting thread waits, and frames reach the callback one at a
      // time.
      handshakeLock.lock();
      try {

        Channel ch = ctx.getChannel();
        if(log.isTraceEnabled()) {
          log.trace("Message received on channel {} : {}", ctx.getChannel().toString(), messageEvent.getMessage());
        }

        // The first message before completion is treated as the HTTP upgrade response and must be
        // an HttpResponse.
        if (!this.handshaker.isHandshakeComplete()) {
          this.handshaker.finishHandshake(ch, (HttpResponse) messageEvent.getMessage());
          if (handshaker.isHandshakeComplete()) {
            log.debug("Web socket handshake (version 13) completed");
          } else {
            log.error("Failed to complete handshake");
          }
          // The signal is sent whether or not completion succeeded, and the waiter re-checks
          // isHandshakeComplete.
          handshakeFinished.signal();
        } else if (isWebSocketFrame(messageEvent)) {
          log.debug("ENTER - messageReceived(...)");
          // Called for every frame; the handler is added only on the first.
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
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
            throws Exception {
      Channel disconnectedChannel = ctx.getChannel();
      if(disconnectedChannel != null && disconnectedChannel == channel) {
        // Only a read timeout on the current channel becomes a disconnect event; other exceptions
        // are logged at debug and the channel is left as it is.
        if (e.getCause() instanceof ReadTimeoutException) {
          if (log.isDebugEnabled()) {
            log.debug("Encountered web socket heartbeat inactivity on channel {}", ctx.getChannel().toString());
          }
          callback.sendDisconnectEvent();
        } else {
          if (log.isDebugEnabled()) {
            log.debug("Encountered web socket exception {}", e.getCause());
          }
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Encountered exception on previous channel " + disconnectedChannel, e);
        }
      }
    }

  }

}
