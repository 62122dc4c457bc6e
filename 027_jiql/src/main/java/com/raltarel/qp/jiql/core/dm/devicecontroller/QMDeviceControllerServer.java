/*
 * Runs a Netty WebSocket server that device controllers connect to, and relays messages between
 * them and the device manager in both directions. Each incoming frame is decoded as text or
 * binary, and the channel remembers that format so replies use it too. A channel's first message
 * must be an INIT command; after that, commands, events, responses, errors and heartbeats go to
 * their own handlers. Outgoing commands get a sequence number, and the caller waits on a
 * ResponseObserver keyed by a CommandToken until handleResponse or handleErrorMessage publishes to
 * the same token. The connection registry, keyed by channel id and by controller id, is the state
 * the handlers share.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceControllerServer;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceState;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.msg.MessageType;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.core.agent.CommandToken;
import com.raltarel.qp.core.common.PeriodicLogMessage;
import com.raltarel.qp.core.common.PeriodicLogger;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.core.connection.msg.QPMessage;
import com.raltarel.qp.core.registry.ResponseListenerRegistryBean;
import com.raltarel.qp.core.resolver.ResponseObserver;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.websocket.BaseConnectionRegistry;
import com.raltarel.qp.core.websocket.ConnectionRegistry;
import com.raltarel.qp.core.websocket.WebSocketChannel;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.stat.event.AgentDeviceEventManagerBean;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class QMDeviceControllerServer. This device controller server communicates with device controllers
 * over web sockets.
 */
public class QMDeviceControllerServer implements DeviceControllerServer {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(QMDeviceControllerServer.class);
    
    /**
     * Used only when an INIT fails, so that repeated connection failures go through the
     * PeriodicLogger rather than being logged directly.
     */
    private PeriodicLogger periodicLogger = new PeriodicLogger(log);
	
    private static final long DEFAULT_CONNECTION_TIMEOUT = 30000L;
    
    private static final String DEFAULT_WEB_SOCKET_PATH = "/wsdc";
    
    private static final String DEFAULT_SUPPORTED_WEB_SOCKET_APPLICATION_PROTOCOLS = "qmdc";
    
    private static final int DEFAULT_HEARTBEAT_TIMEOUT_SECONDS = 120;
    
    /**
     * Static, so every instance of this server shares one counter; incrementAndGet makes the first
     * command number 1, and after Integer.MAX_VALUE the value wraps to negative as any Java int
     * does.
     */
    private static AtomicInteger previousCommandSequenceNumber = new AtomicInteger(0);

    /**
     * Used as the time sendCommand waits for a reply, and, plus 500 ms, as the lifetime of each
     * ResponseObserver; with the default, the caller gives up at 30000 ms and the observer at
     * 30500 ms.
     */
    private long connectionTimeoutMillis = DEFAULT_CONNECTION_TIMEOUT;
    
    private String supportedWebSocketApplicationProtocols = DEFAULT_SUPPORTED_WEB_SOCKET_APPLICATION_PROTOCOLS;
    
    private String webSocketPath = DEFAULT_WEB_SOCKET_PATH;
    
    private int heartbeatTimeoutSeconds = DEFAULT_HEARTBEAT_TIMEOUT_SECONDS;
    
    /**
     * A cached pool, so each outstanding sendCommand holds one observer thread until a reply
     * arrives or the observer's time runs out.
     */
    ExecutorService commandExecutor = Executors
            .newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("qm-device-responseobserver"));
    
    private DeviceManager deviceManager;
    
    private DeviceLookupManager deviceLookupManager;
	
    /**
     * Looked up both by Netty channel id for incoming frames and by controller id string for
     * outgoing commands and events; an entry is added only after a successful INIT.
     */
    private ConnectionRegistry connectionRegistry = new BaseConnectionRegistry();
	
    /**
     * Holds one observer per pending outgoing command, keyed by CommandToken, so a reply can be
     * matched to the caller that is waiting for it.
     */
    private ResponseListenerRegistryBean responseListenerRegistryBean = new ResponseListenerRegistryBean();
    
	private MessageParser binaryMessageParser = new BIJSONMessageParser("BSON");

	private MessageParser textMessageParser = new BIJSONMessageParser("JSON");	
	
	private ServerBootstrap bootstrap;
			
	private AgentDeviceEventManagerBean agentDeviceEventManagerBean;
	
	private Timer heartbeatTimer;
	
	/**
	 * Compared by exact string equality with a remote error's message in handleErrorMessage, so
	 * any difference in wording or spacing stops the mapping to the out-of-paper code.
	 */
	private static final String OUT_OF_PAPER = "3050:Remote error: [405 Out of paper]";
	
	private static final String PAPER_JAM = "3050:Remote error: [401 Paper jam.]";

	
	@Override
	public String getName() {
		// Also stored as the device controller server id on every DeviceState this class writes.
		return this.getClass().getSimpleName();
	}

	/**
	 * Log connecting device controllers 
	 *
	 * @param ctx the context
	 */
	protected void onConnect(ChannelHandlerContext ctx) {
		if (log.isDebugEnabled()) {
			log.debug("Connect request from {}", ctx.getChannel().getRemoteAddress().toString());
		}		
	}

	/**
	 * React to messages sent from the device(s) or device controller(s)
	 *
	 * @param ctx the context
	 * @param frame 
	 *      the text or binary frame representing a message (Event|Command|Result|Error|Heartbeat) from 
	 *      a device or device controller
	 */
	protected void onMessage(ChannelHandlerContext ctx, WebSocketFrame frame) {
		
		Message message = null;
		
		QException qException = null;
		
		try {
		
			// Parsing comes first because it also records the frame's encoding on the channel, and
			// any error reply built below depends on that setting.
			message = parseWebSocketFrameAndSetEncodingTypeOnChannel(frame, ctx);
	
			int channelId = ctx.getChannel().getId();
			
			WebSocketChannel channel = connectionRegistry.get(channelId);

			// Unknown channel. Initialize connection, create device controller
			if (channel == null) {
				// An unregistered channel gets only the INIT handshake; whatever the outcome, the
				// message is not dispatched as a normal message.
				initializeConnection(ctx, message);
				return;
			}

			switch (message.getType()) {
			case COMMAND:
				handleCommand(channel, message);
				break;
			case EVENT:
				handleEvent(message);
				break;
			case RESPONSE:
				handleResponse(channel, message);
				break;
			case ERROR:
				handleErrorMessage(channel, message);
				break;
			case HEARTBEAT:
				// Falls through to default, which only breaks.
				handleHeartBeat(channel, message);
			default:
				break;
			}
		} catch (QException qe) {
			qException = qe;
			log.error(qe.getMessage());
		} catch (Exception e) {
			qException = new QException(QExceptionCode.E3100, new String[] { e.getMessage() });
			qException.setStackTrace(e.getStackTrace());
			log.error(qException.getMessage(), ExceptionUtil.getQStackTrace(e));
		}

		// Without a parsed message there is no id to answer, so a frame that fails to parse is
		// only logged and nothing is sent back.
		if (qException != null && message != null) {
			try {
				
				// Error codes 2200 and 2201 are sent back as 3666
				switch (qException.getErrorCode()) {
				case 2200:
				case 2201:
					qException = new QException(QExceptionCode.E3666, new String[] {qException.getMessage()});
					break;
				default:
					break;
				}
				
				// The reply reuses the incoming message id so the controller can match the error
				// to its request; the cast assumes the parser produces Integer ids.
				Message m = getExceptionMessage(ctx.getChannel(), qException, (Integer)message.getId());
				
				Serializable errorPackage = buildPacket(ctx.getChannel(), m);
				
				sendPacket(ctx.getChannel(), errorPackage);

			} catch (QException e) {
				log.error("Could not create and send error message : " + e.getMessage());
			}
		}
	}

	/**
	 * Sets the encoding again on every frame, so if a controller switches between text and binary,
	 * replies follow the format of its most recent frame.
	 */
	private Message parseWebSocketFrameAndSetEncodingTypeOnChannel(WebSocketFrame frame, ChannelHandlerContext ctx) throws QException {
		if (isTextFrame(frame)) {
			setTextEncoding(ctx.getChannel());
			return getTextMessage(frame);
		} else if (isBinaryFrame(frame)) {
			setBinaryEncoding(ctx.getChannel());
			return getBinaryMessage(frame);
		} else {
			throw new QException(QExceptionCode.E3105,  new String[] {"Unsupported web socket frame. Support types are {TextWebSocketFrame,BinaryWebSocketFrame}. We got [" + frame.getClass().getName() + "]. "});
		}
	}
	
	private boolean isTextFrame(WebSocketFrame frame) {
		return frame instanceof TextWebSocketFrame;
	}

	private Message getTextMessage(WebSocketFrame frame) throws QException {
		return textMessageParser.getMessage(((TextWebSocketFrame)frame).getText());
	}

	private boolean isBinaryFrame(WebSocketFrame frame) {
		return frame instanceof BinaryWebSocketFrame;
	}

	private Message getBinaryMessage(WebSocketFrame frame) throws QException {
		return binaryMessageParser.getMessage(frame.getBinaryData().array());
	}

	private void setBinaryEncoding(Channel channel) {
		ChannelAttachment attachment = getChannelAttachment(channel);
		attachment.setEncoding(ChannelAttachment.Encoding.BINARY);
	}

	/**
	 * Creates and attaches a ChannelAttachment the first time a channel is seen, so callers never
	 * get null back.
	 */
	private ChannelAttachment getChannelAttachment(Channel channel) {
		if(channelDoesNotHaveAttachment(channel)) {
			ChannelAttachment attachment = new ChannelAttachment();
			channel.setAttachment(attachment);
		}
		
		return (ChannelAttachment)(channel.getAttachment());
	}
	
	private boolean channelDoesNotHaveAttachment(Channel channel) {
		return channel.getAttachment() == null;
	}

	private void setTextEncoding(Channel channel) {
		ChannelAttachment attachment = getChannelAttachment(channel);
		attachment.setEncoding(ChannelAttachment.Encoding.TEXT);
	}

	protected void handleHeartBeat(WebSocketChannel channel, Message message) throws QException {
		// The channel name is the controller id set during INIT, so it must parse as a long.
		Long dcId = Long.parseLong(channel.getName());
		// If the branch is not blocked, the controller is marked online, its timestamp refreshed
		// and the heartbeat acknowledged; if it is blocked, it gets an E3666 "RESET" error and is
		// disconnected.
		if(!deviceManager.isBranchBlocked(CommonUtil.getBranchId(dcId))) {
			DeviceState deviceState = new DeviceState(dcId, Boolean.TRUE);
			deviceState.setDeviceControllerServerId(this.getName());
			deviceManager.updateDeviceStatus(deviceState);
			channel.setTimeStamp(System.currentTimeMillis());
			// The ACK carries the heartbeat's own id as both message id and body.
			Message ackMessage = new QPMessage(message.getId(), MessageType.ACK, message.getId());
			Serializable packet = buildPacket(channel, ackMessage);
			sendPacket(channel.getChannel(), packet);
		} else {
			try {
				Message resetException = this.getExceptionMessage(channel.getChannel(), new QException(QExceptionCode.E3666, new String[] {"RESET"}), (Integer)message.getId());
				Serializable packet = buildPacket(channel, resetException);
				sendPacket(channel.getChannel(), packet);
				channel.getChannel().disconnect();
			} catch (Throwable t) {
				log.warn("Could not properly close connection to device {}", dcId);
			}
		}
	}

	/**
	 * Chooses the text or binary parser from the channel's recorded encoding; buildPacket and
	 * buildMessage choose the same way, so a message and its packet always use the same format.
	 */
	private Message getExceptionMessage(Channel channel, QException exception, Integer messageId) throws QException {
		
		Message message;
	
		if( isChannelTextEncoded(channel)) {
			message = textMessageParser.buildMessage(exception, messageId);
		} else {
			message = binaryMessageParser.buildMessage(exception, messageId);
		}
		
		return message;
	}

	private Serializable buildPacket(WebSocketChannel channel, Message message) throws QException {
		return buildPacket(channel.getChannel(), message);
	}	
	
	private Serializable buildPacket(Channel channel, Message message) throws QException {
		Serializable packet;
		if(isChannelTextEncoded(channel)) {
			packet = textMessageParser.buildPacket(message);
		} else {
			packet = binaryMessageParser.buildPacket(message);
		}
		return packet;
	}

	private boolean isChannelTextEncoded(Channel channel) {
		ChannelAttachment attachment = getChannelAttachment(channel);
		return attachment.isTextEncoding();
	}

	/**
	 * Handle an event from a device or device controller by passing it to the device manager
	 * @param message 
	 *      the message containing the event to handle
	 */
	private void handleEvent(Message message) throws QException {
		Event e = (Event) message.getBody();
		// Copies the unit id, name, time and parameters into a DeviceEvent, since the device
		// manager accepts DeviceEvent rather than the wire-level Event.
		DeviceEvent deviceEvent = new DeviceEvent(e.getUnitId(), e.getEventName(),e.getEventTime());
	    deviceEvent.setParameters(e.getParameters());
		
		if (log.isDebugEnabled()) {
			log.debug("Received event: {} ", e);
		}
		
		getDeviceManager().handleEvent(deviceEvent);
	}

	/**
	 * Handle a command from a device or device controller by sending a response
	 * @param channel 
	 *      the communication channel to send the response to
	 * @param message 
	 *      the message containing the command that should be handled
	 */
	private void handleCommand(WebSocketChannel channel, Message message) throws QException {
		QPCommand c = (QPCommand) message.getBody();
		// Marks the command as a device command before it reaches the device manager.
		c.setCommandType(CommandType.DEVICE);

		if (log.isDebugEnabled()) {
			log.debug("Received a command: {} ", c);
		}
	
		Result result = null;
		MessageType responseType = MessageType.RESPONSE;
		
		// A failure in the device manager becomes an ERROR reply whose result is the exception
		// message as a string, so the controller always gets an answer with the same message id.
		try {
			result = getDeviceManager().handleCommand(c);
		} catch (Exception e) {
			responseType = MessageType.ERROR;
			result = new QPResult(e.getMessage(), ResultType.STRING);
		}
		
		Message resultMessage = new QPMessage(message.getId(), responseType, result);
		
		Serializable packet = buildPacket(channel, resultMessage);
		
		if (log.isDebugEnabled()) {
			log.debug("Sending a response: {} ", result == null || result.getResult()==null?"null":result.getResult().toString());
		}
		
		sendPacket(channel.getChannel(), packet);
	}

	/**
	 * Handle a response from a device or device controller by updating any observers registered
	 * @param channel 
	 *      the communication channel the response was received on
	 * @param message 
	 *      the message containing the response to handle
	 */
	@SuppressWarnings("deprecation")
	private void handleResponse(WebSocketChannel channel, Message message) {
		// The body, whatever its type, is wrapped in a QPResult.
		QPResult r = new QPResult(message.getBody());
		if (log.isDebugEnabled()) {
			log.debug("Received a response: {} ", r.getResult()); 
		}
		// Convert to CommandToken
		Integer commandSequenceNumber = (Integer)message.getId();
		// Built from the channel name and message id, the same two parts sendCommand uses, so the
		// result reaches the observer waiting for that command.
		CommandToken commandToken = new CommandToken(channel.getName(), commandSequenceNumber);
		responseListenerRegistryBean.publishResult(commandToken, r);
	}
	
	/**
	 * Handle error message
	 * @param channel 
	 *      the communication channel the error was received on
	 * @param message 
	 *      the message containing a potential response to a command
	 */
	private void handleErrorMessage(WebSocketChannel channel, Message message) {	
    	// An error with no message id cannot be matched to a command, so it is only logged.
    	if(isMessageAResponseToACommand(message)){
    		Serializable exception = message.getBody();

    		// Convert to CommandToken
    		@SuppressWarnings("deprecation")
    		Integer commandSequenceNumber = (Integer)message.getId();
    		String tokenPrefix = channel.getName();    		
    		CommandToken commandToken = new CommandToken(tokenPrefix, commandSequenceNumber);
    		if (exception instanceof QException) {
    			QException qException = (QException)exception;
    			// Only E3050 remote errors are remapped: a message equal to OUT_OF_PAPER becomes
    			// E8113 and one equal to PAPER_JAM becomes E8114; any other remote error keeps its
    			// code.
    			if (isARemoteError(qException)){
        			// Map remote out of paper and paper jam errors to their own codes
        			if (isOutOfPaper(qException.getMessage())) {
        				qException = new QException(QExceptionCode.E8113);    				
        			} else if (isPaperJam(qException.getMessage())) {
        				qException = new QException(QExceptionCode.E8114);    				
        			} 
        		}
    			
    			// An E3666 error is not published, so no observer is notified for that token by
    			// this message.
    			if (shouldErrorBePublished(qException)){
    				responseListenerRegistryBean.publishException(commandToken, qException);
    			}
    		}
    		else {
        		// A body that is not a QException is wrapped in E1330 with its text, or
        		// "Undefined" when the body is null.
        		String error = message.getBody() != null ? message.getBody().toString() : "Undefined";
        		QException q = new QException(QExceptionCode.E1330, new String[] {error});
        		responseListenerRegistryBean.publishException(commandToken, q);
    		}
    	}
    	
		// Runs for every error message, whether or not it was published to an observer.
		log.warn("Received an error from DeviceController : " + channel.getName() + " : " + (message.getBody() == null ? "null" : message.getBody().toString() ));
	}

	private boolean isMessageAResponseToACommand(Message message) {
		return message.getId()!= null;
	}	
	
	private boolean shouldErrorBePublished(QException qException) {
		return qException.getErrorCode() != QExceptionCode.E3666 .getCode();
	}
	
	private boolean isARemoteError(QException qException){
		return qException.getErrorCode() == QExceptionCode.E3050.getCode();
	}
	
	private boolean isOutOfPaper(String exceptionMessage) {
		return OUT_OF_PAPER.equals(exceptionMessage);
	}
	
	private boolean isPaperJam(String exceptionMessage) {
		return PAPER_JAM.equals(exceptionMessage);
	}

	@SuppressWarnings("deprecation")
	private void initializeConnection(ChannelHandlerContext ctx, Message message) {
		Integer messageId = null;
		try {

			if (!MessageType.COMMAND.equals(message.getType())) {
				throw new QException(QExceptionCode.E1340, new String[] { ctx.getChannel().getRemoteAddress().toString(), message.toString()});
			}

			messageId = (Integer)message.getId();
			
			Command command = (Command) message.getBody();			
				
			if (!("INIT".equalsIgnoreCase(command.getCommand()))) {
				throw new QException(QExceptionCode.E1341, new String[] { ctx.getChannel().getRemoteAddress().toString(), command.toString() });
			}
	
			if( log.isDebugEnabled()) {
				log.debug("Received INIT command {}", command);
			}
	
			// When the lookup returns null, nothing is registered and no reply is sent, so the
			// channel stays unknown and its next message is treated as an INIT again.
			Device dc = deviceLookupManager.getDeviceByInitCommand(command);
	
			// Connect with unknown device controller. Save device controller with
			// connection. 
			if (dc != null) {
				WebSocketChannel channel = new WebSocketChannel();
				channel.setChannel(ctx.getChannel());
				// The name is the controller id as a string; later handlers parse it back with
				// Long.parseLong and use it as the registry key for outgoing traffic.
				channel.setName(dc.getId().toString());			
				
				if(dc instanceof DeviceController)
				{ 
					
					// Setting the resolved id as the command's unit id lets handleCommand pass it
					// on to the device manager.
					if (command instanceof QPCommand && message instanceof QPMessage) {
						((QPCommand)command).setUnitId(dc.getId());
						((QPMessage)message).setBody(command);
					}
					// Registration and the state update happen before handleCommand, so the INIT
					// reply is sent only after the controller is known to the device manager.
					deviceManager.registerDeviceController((DeviceController)dc, this);
					
					updateDeviceState(command, dc);
					
					handleCommand(channel, message);
				}
				// Runs for any device the lookup returns, not only for DeviceController instances,
				// and comes after the INIT reply has been sent.
				connectionRegistry.add(channel);
				
				sendConnectEventToStat(dc, ctx.getChannel().getRemoteAddress());	
			}
		} catch (Exception e) {
			QException qe;
			if (e instanceof QException) {
				qe = (QException)e;
			} else {
				qe = new QException(e);
			}
			handleInitException(ctx, messageId, qe);
		}
	}
	
	private void updateDeviceState(Command command, Device dc) throws QException {
        // A state update happens only when the INIT carries an "hwId" parameter.
        String hwId = (String)command.getParameter("hwId");
        if (hwId != null) {        	
        	DeviceState state = new DeviceState(dc.getId());
        	state.setHardwareId(hwId);
        	state.setDeviceControllerServerId(this.getName());
        	deviceManager.updateDeviceStatus(state);
        }
	}
	
	/**
	 * Tries to send the error back, waiting up to one second for the write; whatever happens, the
	 * finally block logs the failure, removes the channel from the registry and closes it.
	 */
	private void handleInitException(ChannelHandlerContext ctx, Integer messageId, QException qe) {
		try {
            Serializable packet = null;
			try {
				Message errorMessage = getExceptionMessage(ctx.getChannel(), qe, messageId);
				packet = buildPacket(ctx.getChannel(), errorMessage);

				ChannelFuture future = sendPacket(ctx.getChannel(), packet);
				// The wait lets the error frame be written before the finally block closes the
				// channel.
				future.awaitUninterruptibly(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				log.debug("Error creating error package [{}]", e.getMessage());
			}
		} finally {
			String logMessage = qe.getMessage();
			PeriodicLogMessage periodicLogMessage = new PeriodicLogMessage(logMessage, PeriodicLogger.LogLevel.WARN, qe);
			periodicLogger.log(periodicLogMessage);
			Channel c = ctx.getChannel();				
			if (c != null) {
				try {
					connectionRegistry.remove(c);
					c.close();
				} catch (Throwable t) {
					log.debug("Could not close web socket channel during init", t);
				}
			}
		}			
	}
	
	/*
	 * Unregisters the device controller of a closed channel and sends a disconnect event
	 */
    protected void onClose(ChannelHandlerContext ctx) {
        Integer channelId = ctx.getChannel().getId();

        WebSocketChannel channel = connectionRegistry.get(channelId);
        if (channel != null) {
            try {
				getDeviceManager().unRegisterDeviceController(Long.parseLong(channel.getName()));
			} catch (QException e) {				
				log.warn(e.getMessage());
			}
            connectionRegistry.remove(ctx.getChannel());
            String qpChannelId = channel.getName();
            // Removing the observers here stops pending sendCommand calls for this controller from
            // receiving replies on this channel.
            responseListenerRegistryBean.removeObservers(qpChannelId);
            if (log.isDebugEnabled()) {
                log.debug("Closing web socket channel {}", qpChannelId);
            }
            sendDisconnectEvent(ctx, channel);
        }
    }

	private void sendDisconnectEvent(ChannelHandlerContext ctx,
			WebSocketChannel channel) {
		Long deviceControllerId = Long.parseLong(channel.getName());

        // If the device manager has no controller for this id, the disconnect event is skipped and
        // only an error is logged.
        DeviceController deviceController =  deviceManager.getDeviceController(deviceControllerId);
        if(deviceController==null) {
            log.error("Unable to find device controller with id : {}", deviceControllerId);
            return;
        }
               
       String ip = getIp(ctx.getChannel().getRemoteAddress());
       sendDisconnectEventToStat(deviceController, ip);
	}

	private void sendConnectEventToStat(Device device,SocketAddress remoteAddress) {
		try {
			String ip = getIp(remoteAddress);
			agentDeviceEventManagerBean.sendConnectEventForDeviceController(device, ip);
		} catch (QException e) {				
			log.warn("Could not send connect event to stat.", e);			
		}
	}

	/**
	 * Keeps the text before the first ":" and drops a leading "/", so "/host:port" becomes "host";
	 * a null address gives null.
	 */
	private String getIp(SocketAddress socketAddress) {

		if (socketAddress == null) {
			return null;
		}

		StringTokenizer tokenizer = new StringTokenizer(socketAddress.toString(), ":", false);
		String result = tokenizer.nextToken();
		if (result.startsWith("/")) {
			result = result.substring(1);
		}

		return result;
	}
	
	private void sendDisconnectEventToStat(Device device, String ip) {
		try {
			agentDeviceEventManagerBean.sendDisconnectEventForDeviceController(device, ip);
		} catch (QException e) {				
			log.warn("Could not send disconnect event to stat.", e);			
		}
	}
	
	@Override
	public void sendEvent(Long deviceControllerId, Event event) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("sendEvent {}", event);
		}
		
		// Looked up by controller id; an unregistered controller makes the call fail with E3125.
		WebSocketChannel webSocketChannel = this.connectionRegistry.get(deviceControllerId.toString());
		
		if(webSocketChannel != null) {	
			
			Channel channel = webSocketChannel.getChannel();
			 
			Message msg = buildMessage(channel, event);
			Serializable packet = buildPacket(channel, msg);

			sendPacket(deviceControllerId, channel, packet);
		} else {
			throw new QException(QExceptionCode.E3125, new String[] {deviceControllerId.toString(), ""});
		}
	}

	private Message buildMessage(Channel channel, Event event) throws QException {
		if(isChannelTextEncoded(channel)) {
			return textMessageParser.buildMessage(event);
		} else {
			return binaryMessageParser.buildMessage(event);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public Result sendCommand(Long deviceControllerId, Command command) throws QException {
		// The number is taken before the channel check, so a failed lookup still uses up a number.
		Integer commandSeqNumber = previousCommandSequenceNumber.incrementAndGet();
		if (log.isDebugEnabled()) {
			log.debug("sendCommand {} id : {} ", command.getCommand(), commandSeqNumber);
		}

		WebSocketChannel channel = connectionRegistry.get(deviceControllerId.toString());
		if (channel == null) {
			throw new QException(QExceptionCode.E3125, new String[] {deviceControllerId.toString(), ""});
		}
		Message msg = buildMessage(channel.getChannel(), command, commandSeqNumber);

		Serializable packetData = buildPacket(channel, msg);

		// Convert to CommandToken
		String tokenPrefix = channel.getName();
		CommandToken commandToken = new CommandToken(tokenPrefix, commandSeqNumber);

		// Setup an observer with the requested timeout
		Future<Serializable> future = addResponseObserver(commandToken);
		
		// Send the packet
		sendPacket(deviceControllerId, channel.getChannel(), packetData);

		// Wait for response and handle timeout
		return waitAndHandleResponse(commandToken, future);
	}

	private Message buildMessage(Channel channel, Command command, Integer messageId) throws QException {
		if(isChannelTextEncoded(channel)) {
			return textMessageParser.buildMessage(command, messageId);
		} else {
			return binaryMessageParser.buildMessage(command, messageId);
		}	
	}

	/**
	 * Rethrows E3030 with the controller id as its parameter, so the error names the controller;
	 * other codes pass through unchanged.
	 */
	private void sendPacket(Long deviceControllerId, Channel channel, Serializable packetData) throws QException {
		try {
			sendPacket(channel, packetData);
		} catch (QException e) {
			if (e.getQExceptionCode().equals(QExceptionCode.E3030)) {
				throw new QException(e.getQExceptionCode(), new String[] { deviceControllerId.toString() });				
			} else {
				throw e;
			}
		}
	}

	protected Future<Serializable> addResponseObserver(CommandToken commandToken) {
		// The extra 500 ms makes the observer outlive the caller's wait.
		ResponseObserver callable = new ResponseObserver(connectionTimeoutMillis + 500);
		Future<Serializable> future = commandExecutor.submit(callable);
		responseListenerRegistryBean.addObserver(commandToken, callable);
		return future;
	}	

	/**
	 * Waits up to connectionTimeoutMillis. On an execution failure, a timeout or an interrupt, it
	 * removes the observer and throws E3101 with the timeout in whole seconds, so 30000 ms reads
	 * as "30"; a QException delivered as the result is rethrown as is.
	 */
	protected Result waitAndHandleResponse(CommandToken commandToken,
			Future<Serializable> future) throws QException {
		
		try {
			return handleResponse(future.get(connectionTimeoutMillis, TimeUnit.MILLISECONDS));
		} catch (ExecutionException e) {
			responseListenerRegistryBean.removeObserver(commandToken);
			log.warn("ExecutionException: Could not execute sendCommand task : {}", e.getCause().getMessage());
		} catch (TimeoutException e) {
			responseListenerRegistryBean.removeObserver(commandToken);
			log.warn("Timeout exception: sendCommand task failed because of timeout: {} seconds", Long.toString(connectionTimeoutMillis/1000));
		} catch (InterruptedException e) {
			responseListenerRegistryBean.removeObserver(commandToken);
			log.warn("InterruptedException: sendCommand task thread was prematurely interrupted during execution life cycle: ", e.getMessage());   							
		}
		
		throw new QException(QExceptionCode.E3101, new String[] { Long.toString(connectionTimeoutMillis/1000) });
	}

	/**
	 * A Result is returned, a QException delivered through the future is thrown, and any other
	 * type is thrown as E3210 naming its class.
	 */
	private Result handleResponse(Serializable result) throws QException {
		
		if (result instanceof Result) {
			return (Result)result;
		} else if (result instanceof QException) {
			throw (QException)result;
		} else {
			log.error("Unexpected type returned from future: " + result.getClass().getName());
			throw new QException(QExceptionCode.E3210, new String[] { result.getClass().getName() });				
		}
	}

	/**
	 * byte[] packets are sent as binary frames over a copy of the bytes; everything else is sent
	 * as a text frame of its toString(); any failure here is thrown as E3030.
	 */
	protected ChannelFuture sendPacket(Channel c, Serializable packet)
			throws QException {
		try {
			ChannelFuture future;
			if (packet instanceof byte[]) {
				byte[] bytes = (byte[])packet;
				BinaryWebSocketFrame frame = new BinaryWebSocketFrame(ChannelBuffers.copiedBuffer(bytes));
				future = writeFrame(c, frame);
			} else {
				TextWebSocketFrame frame = new TextWebSocketFrame(packet.toString());
				future = writeFrame(c, frame);
			}
			return future;
		} catch (Exception e) {
			throw new QException(QExceptionCode.E3030);
		}
	}
	
	/**
	 * Protected so a subclass can intercept writes; both overloads return Netty's write future
	 * without waiting on it.
	 */
	protected ChannelFuture writeFrame(Channel c, BinaryWebSocketFrame responseFrame) {
		return c.write(responseFrame);
	}


	protected ChannelFuture writeFrame(Channel c, TextWebSocketFrame responseFrame) {
		return c.write(responseFrame);
	}

	
	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	@Autowired
	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}


	@Autowired
	public void setDeviceLookupManager(DeviceLookupManager deviceLookupManager) {
		this.deviceLookupManager = deviceLookupManager;
	}	
	
	@Autowired
	public void setAgentDeviceEventManagerBean(AgentDeviceEventManagerBean agentDeviceEventManagerBean) {
		this.agentDeviceEventManagerBean = agentDeviceEventManagerBean;
	}	
	
	public ConnectionRegistry getConnectionRegistry() {
		return connectionRegistry;
	}

	public void setConnectionRegistry(ConnectionRegistry connectionRegistry) {
		this.connectionRegistry = connectionRegistry;
	}



	/**
	 * A read timeout closes the channel whether or not it is registered; other exceptions are
	 * logged only for registered channels.
	 */
	protected void onException(ChannelHandlerContext ctx, ExceptionEvent e) {
		if(log.isDebugEnabled()){
			log.debug("Encountered web socket exception [{}]", e);
		}
		if(ctx != null && ctx.getChannel() != null && ctx.getChannel().getId() != null){
			WebSocketChannel channel = connectionRegistry.get(ctx.getChannel().getId());
			if(e.getCause() instanceof ReadTimeoutException){
				log.debug("Read timeout occurred on channel [{}]", channel != null ? channel.getName() : null);
				ctx.getChannel().close();
			}
			else if(channel != null){
				log.debug("Encountered exception on channel: {}",channel.getName(),e.getCause());
			}
		}
	}

	protected void setResponseListenerRegistryBean(
			ResponseListenerRegistryBean responseListenerRegistryBean) {
		this.responseListenerRegistryBean = responseListenerRegistryBean;
	}

	public MessageParser getBinaryMessageParser() {
		return binaryMessageParser;
	}

	void setBinaryMessageParser(MessageParser binaryMessageParser) {
		this.binaryMessageParser = binaryMessageParser;
	}

	/**
	 * Assumes init has run, because bootstrap and heartbeatTimer are created there. Each
	 * registered channel is closed and waited on before it is unbound.
	 */
	public void destroy() {
		log.info("Shutting down RaltaRel device web socket server");
		
		List<WebSocketChannel> allChannels = connectionRegistry.getAll();
		
		for(WebSocketChannel webSocketChannel : allChannels){
			Channel nettyChannel = webSocketChannel.getChannel();
			if(nettyChannel != null){
				if(log.isDebugEnabled()){
					log.debug("Closing channel {}", webSocketChannel.getName());
				}
				nettyChannel.close().awaitUninterruptibly();
				if(log.isDebugEnabled()){
					log.debug("Unbinds channel {}", webSocketChannel.getName());
				}
				nettyChannel.unbind();
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Releasing web socket resources");
		}
		bootstrap.releaseExternalResources();
		heartbeatTimer.stop();
	}

	public void init() {
		
		String stringPort;
		String central = PropertiesUtil.getAgentId();
		heartbeatTimer = new HashedWheelTimer();
		
		// Central agents listen on 18888 by default and all others on 8888; the property overrides
		// both, and a value that is not a number makes parseInt throw from init.
		if("central".equals(central)) {
			stringPort = PropertiesUtil.getProperty("device.deviceController.websocket.port", "18888");
		} else {
			stringPort = PropertiesUtil.getProperty("device.deviceController.websocket.port", "8888");
		}
		
		int port = Integer.parseInt(stringPort);
		
		log.info("Starting QMDeviceControllerServer listening on port: " + port);
		
		// Both timeouts must be read before the pipeline factory is built, because it receives
		// heartbeatTimeoutSeconds and the heartbeat timer.
		readConnectionTimeoutFromConfiguration();
		
		readHeartbeatTimeoutFromConfiguration();
		
		// Create the server bootstrap with named boss and worker thread pools
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("dcs-netty-boss")),
				Executors.newCachedThreadPool(ThreadPoolUtil.getNamedThreadFactory("dcs-netty-worker"))
				)
		);

				
		// Set up the event pipeline factory to listen to client specific events
		bootstrap.setPipelineFactory(new QMWebSocketServerPipelineFactory(this, heartbeatTimer, heartbeatTimeoutSeconds));
		

		Channel channel = bootstrap.bind(new InetSocketAddress(port));
		// When the server channel closes, the listener releases the bootstrap's thread pools.
		channel.getCloseFuture().addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				log.debug("Releasing threads external resources");
				bootstrap.releaseExternalResources();
			}
		});
		
	}
	
	private void readConnectionTimeoutFromConfiguration() {
		try {
		    // A missing or unparsable value falls back to 30000 ms.
		    connectionTimeoutMillis = Long.parseLong(PropertiesUtil.getProperty("qmdc.connectionTimeoutMillis", Long.toString(DEFAULT_CONNECTION_TIMEOUT)));
        } catch (Exception e) {
        	connectionTimeoutMillis = DEFAULT_CONNECTION_TIMEOUT;
        }
	}

	private void readHeartbeatTimeoutFromConfiguration() {
		try {
			// A missing or unparsable value falls back to 120 seconds.
			heartbeatTimeoutSeconds = Integer.parseInt(PropertiesUtil.getProperty("device.heartbeat.timeout", Integer.toString(DEFAULT_HEARTBEAT_TIMEOUT_SECONDS)));
        } catch (Exception e) {
        	heartbeatTimeoutSeconds = DEFAULT_HEARTBEAT_TIMEOUT_SECONDS;
        }
	}	

	public String getSupportedWebSocketApplicationProtocols() {
		return supportedWebSocketApplicationProtocols;
	}

	public void setSupportedWebSocketApplicationProtocols(
			String supportedWebSocketProtocols) {
		this.supportedWebSocketApplicationProtocols = supportedWebSocketProtocols;
	}

	public String getWebSocketPath() {
		return webSocketPath;
	}

	public void setWebSocketPath(String webSocketPath) {
		this.webSocketPath = webSocketPath;
	}

	void resetSequenceNumber() {
		// After this, the next sendCommand uses number 1; the counter is static, so this affects
		// every instance.
		previousCommandSequenceNumber.set(0);    	
    }

	@Override
	public void start(DeviceManager deviceManager) {
		// Only replaces the device manager; the listener itself is started by init.
		this.deviceManager = deviceManager;	
		
	}

	@Override
	public void stop() {
	}
    
}
