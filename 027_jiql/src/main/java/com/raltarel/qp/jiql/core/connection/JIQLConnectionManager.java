/*
 * Keeps one websocket link from this agent to central open and carries commands and events over
 * it. init reads host, port, heartbeat, timeout and retry settings, builds the callback with three
 * worker pools and the connection bean, and registers a listener for lost connections. init must
 * run before initializeConnection, connect or sendCommand, because those use the beans it sets.
 * initializeConnection and the lost-connection listener both start the background connect task
 * through startConnectionLoop, which allows at most one live connect thread. sendCommand sends a
 * command, waits for its matched response and retries non-fatal failures with jittered pauses that
 * grow along a Fibonacci sequence.
 */
package com.raltarel.qp.jiql.core.connection;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.common.websocket.WebSocketCallbackBean;
import com.raltarel.qp.core.agent.CommandToken;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connection.BaseConnectionManager;
import com.raltarel.qp.core.resolver.BasicEventListenerResolver;
import com.raltarel.qp.core.websocket.ConnectToCentralTask;
import com.raltarel.qp.core.websocket.WebSocketConnectionBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.About;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection manager for JIQL. Extends BaseConnectionManager and handles
 * automatic reconnecting (to central) over websocket.
 */
public class JIQLConnectionManager extends BaseConnectionManager {

  private static final Logger log = LoggerFactory.getLogger(JIQLConnectionManager.class);

  private static final String DEFAULT_WEB_SOCKET_PROTOCOL = "ws";

  /**
   * Source of the jitter added to retry pauses in getSleepTime.
   */
  private Random random = new Random();
  private String websocketPath;
  private WebSocketCallbackBean callback;
  /**
   * Read in init and handed to each ConnectToCentralTask together with reconnectDistributionMs;
   * startConnectionLoop overwrites the distribution value with 1 for the central channel.
   */
  private long reconnectIntervalMs;
  private long reconnectDistributionMs;

  /**
   * Guarded by connectTaskLock; holds the latest connect thread so that a second loop is not
   * started while this one is alive.
   */
  private Thread connectToCentralThread;
  private final Object connectTaskLock = new Object();

  private static final int DEFAULT_MAX_THREADS = 30;
  /**
   * Only incremented under connectTaskLock, which gives each connect thread a distinct name such
   * as qp-connect-1, then qp-connect-2.
   */
  private Integer connectToCentralThreadCounter = 0;

  private static final Long DEFAULT_HEARTBEAT_TIMEOUT_MS = 90_000L;

  /**
   * Creates an instance of JIQLConnectionManager.
   */
  public JIQLConnectionManager() {
    // The path is read only when init builds the URI, so setWebsocketPath must be called before
    // init to have any effect.
    this.websocketPath = "/wsCentral";
  }

  public void init() throws Exception {
    // Host and port are validated first, so a bad setting throws before any thread pool is
    // created.
    URI connectionUri = buildConnectionUri(getCentralHost(), getCentralPortSetting());
    // The channel id is set before the callback and the connection bean are built, because both
    // receive getQpChannelId.
    setQpChannelId(PropertiesUtil.getAgentId());

    // All three callback pools take the same size from getCallbackThreadPoolSize.
    ScheduledThreadPoolExecutor commandAndEventHandlerThreadPool =
      new ScheduledThreadPoolExecutor(getCallbackThreadPoolSize(),
        ThreadPoolUtil.getNamedThreadFactory("qm-jiql-wscb-cehtp")
      );
    ScheduledThreadPoolExecutor responseHandlerThreadPool =
      new ScheduledThreadPoolExecutor(getCallbackThreadPoolSize(),
        ThreadPoolUtil.getNamedThreadFactory("qm-jiql-wscb-rhtpl")
      );
    ScheduledThreadPoolExecutor packetParserThreadPool =
      new ScheduledThreadPoolExecutor(getCallbackThreadPoolSize(),
        ThreadPoolUtil.getNamedThreadFactory("qm-jiql-wscb-pptp")
      );

    boolean isExtendedHeartbeat = Boolean.parseBoolean(
      PropertiesUtil.getProperty(
        "central.websocket.heartbeat.extended", "false"));
    callback = new WebSocketCallbackBean(getQpChannelId(),
      isExtendedHeartbeat,
      commandAndEventHandlerThreadPool,
      responseHandlerThreadPool,
      packetParserThreadPool,
      getCommandHandlerRegistryBean(),
      getEventListenerRegistryBean(),
      getResponseListenerRegistryBean()
    );
    setWebSocketConnectionBean(new WebSocketConnectionBean(
      connectionUri,
      getHeartbeatTimeoutMs(),
      callback, getQpChannelId())
    );

    setTimeoutMillis(
      Long.parseLong(
        PropertiesUtil.getProperty("central.websocket.timeoutMillis", "60000")));
    // A value that cannot be parsed in the timeout, interval or distribution setting makes
    // Long.parseLong throw NumberFormatException out of init; only the heartbeat timeout falls
    // back to a default.
    reconnectIntervalMs = Long.parseLong(
      PropertiesUtil.getProperty("central.websocket.retryIntervalMillis", "30000"));
    reconnectDistributionMs = Long.parseLong(
      PropertiesUtil.getProperty("central.websocket.retryRandomDistributionMillis", "60000"));
    registerConnectionLostListener();
  }

  /**
   * Reads the heartbeat timeout, falling back to 90000 ms when the value cannot be parsed and
   * raising anything under 1000 ms to 1000; for example, a setting of 500 yields 1000 and abc
   * yields 90000.
   */
  private long getHeartbeatTimeoutMs() {
    long heartbeatTimeoutMs;
    try {
      heartbeatTimeoutMs = Long.parseLong(
        PropertiesUtil.getProperty("central.websocket.heartbeat.timeoutMillis",
          DEFAULT_HEARTBEAT_TIMEOUT_MS.toString()));
    } catch (Exception e) {
      log.warn("Failed to parse configured value for heartbeat " +
        "timeout. Using default value " + DEFAULT_HEARTBEAT_TIMEOUT_MS + " ms");
      heartbeatTimeoutMs = DEFAULT_HEARTBEAT_TIMEOUT_MS;
    }
    if (heartbeatTimeoutMs < 1_000) {
      log.warn("Heartbeat timeout below the lowest configurable value." +
        " Using lowest allowed value 1000 ms");
      heartbeatTimeoutMs = 1_000;
    }
    return heartbeatTimeoutMs;
  }

  public void initializeConnection() throws QException {
    startConnectionLoop();
  }

  private void startConnectionLoop() {
    synchronized (connectTaskLock) {
      // Only one connect thread may be alive; a lost-connection event that arrives while the loop
      // is still running does nothing here.
      if (connectToCentralThread != null && connectToCentralThread.isAlive()) {
        log.debug("connectTask already running. Will not start another thread.");
      } else {
        // The central agent gets a 1 ms distribution so that it connects almost at once; this
        // change to the field also applies to every later loop.
        if (getQpChannelId().equals("central")) {
          //Connect immediately for central agent
          reconnectDistributionMs = 1;
        }
        ConnectToCentralTask connectTask =
          new ConnectToCentralTask(this, reconnectIntervalMs, reconnectDistributionMs);
        connectToCentralThread = new Thread(connectTask);
        connectToCentralThread.setName(
          "qp-connect-" + ++connectToCentralThreadCounter);
        connectToCentralThread.start();
      }
    }
  }

  /**
   * On a CONNECTION_LOST event, the inherited event-handling pool is shut down and replaced with a
   * fresh one, because a shut-down pool rejects new tasks; then the connect loop restarts. If the
   * pool is null or already shut down, only the loop restarts.
   */
  private void registerConnectionLostListener() {
    getEventListenerRegistryBean().registerEventListener(
      EventType.CONNECTION.name(),
      new BasicEventListenerResolver(
        new EventListener() {
          @Override
          public void handleEvent(Event event) throws QException {
            if ("CONNECTION_LOST".equals(event.getEventName())) {
              if (threadPool != null && !threadPool.isShutdown()) {
                threadPool.shutdown();
                threadPool = new ScheduledThreadPoolExecutor(getThreadPoolSize(),
                  ThreadPoolUtil.getNamedThreadFactory("qm-jiql-cm-eh")
                );
              }
              startConnectionLoop();
            }
          }
        }
      ));
  }

  public boolean connect() {
    // Passes the channel id and build version to the connection bean; the callback is told of the
    // connect only when it succeeded.
    boolean isConnected = getWebSocketConnectionBean().connect(getQpChannelId(),
      About.getBuildVersion()
    );
    if (isConnected) {
      callback.onConnect();
    }
    return isConnected;
  }

  /**
   * Accepts ports 1 to 65000 inclusive; a missing value makes Integer.parseInt throw
   * NumberFormatException, so null, non-numeric and out-of-range values all end in E1363.
   */
  private String getCentralPortSetting() throws QException {
    String orchestraPort = PropertiesUtil.getProperty("central.websocket.port");
    int port = 0;
    try {
      port = Integer.parseInt(orchestraPort);
    } catch (NumberFormatException e) {
      throw new QException(QExceptionCode.E1363,
        new String[]{"central.websocket.port", orchestraPort}
      );
    }
    if (port >= 1 && port <= 65000) {
      return orchestraPort;
    }
    throw new QException(QExceptionCode.E1363,
      new String[]{"central.websocket.port", orchestraPort}
    );
  }

  private String getCentralHost() throws QException {
    String orchestraHost = PropertiesUtil.getProperty("central.host");
    // A missing or empty host is rejected with E1360.
    if (orchestraHost != null && orchestraHost.length() >= 1) {
      return orchestraHost;
    }
    throw new QException(QExceptionCode.E1360,
      new String[]{"central.host", orchestraHost}
    );
  }

  @Override
  public QPResult sendCommand(String connectionName, Command command) throws QException {
    log.debug("sendCommand");

    // Fails at once with E3123, before any attempt is made, when the websocket is down.
    if (!getWebSocketConnectionBean().isConnected()) {
      throw new QException(QExceptionCode.E3123, new String[]{connectionName});
    }

    // maxRetries counts total attempts and defaults to 1; -1 keeps trying until success, a fatal
    // error or an interrupted pause. With 3, attempt 0 fails with no pause, attempt 1 fails after
    // a pause, and the failure of attempt 2 is rethrown.
    Integer maxRetries = (Integer) command.getParameter("maxRetries");
    if (maxRetries == null) {
      maxRetries = 1;
    }
    int retries = 0;
    int[] fib = {0, 1};
    QPResult result = null;
    log.debug("maxRetries " + maxRetries);
    while (retries < maxRetries || maxRetries == -1) {
      log.debug("retry no  " + retries);
      try {
        // Only a null or CAS connection name is served; any other name raises E3122 inside the
        // try, so it goes through the same failure handling as a send error.
        if (connectionName == null || "CAS".equals(connectionName)) {
          Integer commandSequenceNumber = incrementAndGetCommandSequenceNumber();
          CommandToken commandToken = generateCommandToken(commandSequenceNumber);
          // The response observer is registered under the token before the message is sent, so the
          // reply can be matched to this call; waitAndHandleResponse then waits on the future.
          Future<Serializable> future = addResponseObserver(commandToken, command.getCommand());
          Message msg = getMessageParser().buildMessage(command, commandSequenceNumber);
          getWebSocketConnectionBean().send(msg);
          result = waitAndHandleResponse(commandToken, future);
        } else {
          throw new QException(QExceptionCode.E3122, new String[]{connectionName});
        }
        break;
      } catch (QException e) {
        final boolean fatal = isFatalException(e);
        if (fatal || retries == maxRetries - 1) {
          //Don't retry...
          throw e;
        }
        // There is no pause before the second attempt; each later attempt waits the time from
        // getSleepTime.
        if (retries > 0) {
          long sleeptime = getSleepTime(fib);
          log.debug("Waiting " + sleeptime + " before retrying. Retry number: " + retries);
          try {
            Thread.sleep(sleeptime);
          } catch (InterruptedException e1) {
            // An interrupted pause ends the loop and returns result, which is still null because
            // no attempt has succeeded.
            break;
          }
        }
        retries++;
      }
    }

    return result;
  }

  /**
   * These three error codes end retrying at once; every other code is retried.
   */
  private boolean isFatalException(QException e) {
    final int errorCode = e.getErrorCode();
    switch (errorCode) {
      case 3669:
      case 3667:
      case 3122:
        return true;
      default:
        return false;
    }
  }

  @SuppressWarnings("PMD.AvoidReassigningParameters")
  protected long getSleepTime(int[] fib) {
    int intNext = fib[0] + fib[1];
    fib[0] = fib[1];
    if (intNext > 30) {
      intNext = 30;
    }
    fib[1] = intNext;
    final int millisDeviation = 1000;
    long sleepTime1 = (1 + random.nextInt(millisDeviation));
    long sleepTime2 = random.nextInt(Math.min(intNext, 30)) * 1000;
    return sleepTime1 + sleepTime2;
  }

  public void disconnect() {
    if (getWebSocketConnectionBean() != null) {
      getWebSocketConnectionBean().disconnect();
    }
  }

  @Override
  public boolean isConnected(String channel) {
    return getWebSocketConnectionBean().isConnected();
  }

  private URI buildConnectionUri(String orchestraHost, String orchestraPort)
      throws QException {
    String webSocketProtocol = DEFAULT_WEB_SOCKET_PROTOCOL;

    StringBuilder url = new StringBuilder(webSocketProtocol);
    url.append("://").append(orchestraHost)
      .append(":").append(orchestraPort)
      .append(getWebsocketPath());

    try {
      return new URI(url.toString());
    } catch (URISyntaxException e) {
      throw new QException(QExceptionCode.E1363,
        new String[]{"host/port/contextPath", url.toString()});
    }
  }

  /**
   * Sent without a command token and without waiting for a response; an IllegalStateException from
   * the send becomes E3030, naming the connection, or central when the name is null.
   */
  public void sendEvent(String connectionName, Event event) throws QException {
    //Send as fire-and-forget. No command token.
    Message msg = getMessageParser().buildMessage(event);
    try {
      getWebSocketConnectionBean().send(msg);
    } catch (IllegalStateException e) {
      throw new QException(QExceptionCode.E3030,
          new String[]{connectionName == null ? "central" : connectionName});
    }
  }

  public String getRemoteIPAddress(String channel) {
    return "";
  }

  public String getWebsocketPath() {
    return websocketPath;
  }

  public void setWebsocketPath(String websocketPath) {
    this.websocketPath = websocketPath;
  }

  protected int getThreadPoolSize() {
    String threadPoolSizeStr;
    // Falls back to DEFAULT_THREAD_POOL_SIZE when the setting cannot be parsed; this size is used
    // for the replacement pool after a lost connection.
    threadPoolSizeStr = PropertiesUtil.getProperty("jiql.cm.threadPoolSize", Integer.toString(DEFAULT_THREAD_POOL_SIZE));
    try {
      return Integer.parseInt(threadPoolSizeStr);
    } catch (NumberFormatException e) {
      return DEFAULT_THREAD_POOL_SIZE;
    }
  }

  /**
   * Uses 30 when the setting is absent but 20 when it is present and cannot be parsed.
   */
  private int getCallbackThreadPoolSize() {
    try {
      return Integer.parseInt(PropertiesUtil.getProperty(
        "jiql.websocket.callback.threadPoolSize",
        Integer.toString(DEFAULT_MAX_THREADS)));
    } catch (NumberFormatException e) {
      return 20;
    }
  }

  protected void setThreadPoolExecutor(ScheduledThreadPoolExecutor threadPoolExecutor) {
    this.threadPool = threadPoolExecutor;
  }

  @Override
  protected long getHeartbeatTimeoutMilliseconds() {
    return getHeartbeatTimeoutMs();
  }

  @Override
  protected SSLContext getSSLContext() {
    try {
      return SSLContext.getDefault();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected String getConfigurationValue(String propertyName) {
    return PropertiesUtil.getProperty(propertyName);
  }

  @Override
  protected boolean isCentralAgent() {
    return PropertiesUtil.isCentralAgent();
  }

}
