/*
 * Receives WebSocket traffic for one channel, identified by qpChannelId, and spreads the work over
 * three thread pools. onMessage only queues a ParseFrameTask on the parser pool. That task decodes
 * the frame with the BSON parser and routes the resulting Message by type. Events and commands go
 * to the command/event pool, where commands run through the handler registry and their results are
 * sent back with the request's id. Errors, ACKs and responses go to the response pool and are
 * published to the response listener registry under a CommandToken built from the channel id and
 * message id. Heartbeats are answered with an ACK. onConnect and sendDisconnectEvent publish
 * CONNECTION events asynchronously.
 */
package com.raltarel.qp.common.websocket;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.msg.MessageType;
import com.raltarel.qp.core.agent.CommandToken;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.core.connection.msg.QPMessage;
import com.raltarel.qp.core.registry.CommandHandlerRegistryBean;
import com.raltarel.qp.core.registry.EventListenerRegistryBean;
import com.raltarel.qp.core.registry.ResponseListenerRegistryBean;
import com.raltarel.qp.core.util.ResultUtil;
import com.raltarel.qp.core.websocket.WebSocketConnectionBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketCallbackBean {

    private static final Logger log = LoggerFactory.getLogger(WebSocketCallbackBean.class);
    /**
     * Forms the first half of every CommandToken built here, and names this side in extended
     * heartbeat ACKs.
     */
    private String qpChannelId;
    /**
     * When true, a heartbeat with a non-empty body is answered with address and timing details
     * instead of an empty ACK.
     */
    private boolean isExtendedHeartbeat = false;
    /**
     * Used both to decode incoming frames and to build outgoing result and error messages.
     */
    private MessageParser messageParser = new BIJSONMessageParser("BSON");

    /**
     * These pools separate the stages, so slow command handlers or listeners cannot hold up frame
     * parsing or response delivery.
     */
    private ExecutorService commandAndEventHandlerThreadPool;
    private ExecutorService responseHandlerThreadPool;
    private ExecutorService packetParserThreadPool;

    private CommandHandlerRegistryBean commandHandlerRegistryBean;
    private EventListenerRegistryBean eventListenerRegistryBean;
    private ResponseListenerRegistryBean responseListenerRegistryBean;

    public WebSocketCallbackBean(String qpChannelId, boolean isExtendedHeartbeat, ExecutorService commandAndEventHandlerThreadPool, ExecutorService responseHandlerThreadPool, ExecutorService packetParserThreadPool, CommandHandlerRegistryBean commandHandlerRegistryBean, EventListenerRegistryBean eventListenerRegistryBean, ResponseListenerRegistryBean responseListenerRegistryBean) {
        this.qpChannelId = qpChannelId;
        this.isExtendedHeartbeat = isExtendedHeartbeat;
        this.commandAndEventHandlerThreadPool = commandAndEventHandlerThreadPool;
        this.responseHandlerThreadPool = responseHandlerThreadPool;
        this.packetParserThreadPool = packetParserThreadPool;
        this.commandHandlerRegistryBean = commandHandlerRegistryBean;
        this.eventListenerRegistryBean = eventListenerRegistryBean;
        this.responseListenerRegistryBean = responseListenerRegistryBean;
    }

    public void onConnect() {
        log.trace("OnConnect");
        // Notifying on the pool lets the caller return before subscribers run.
        commandAndEventHandlerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                eventListenerRegistryBean.notifySubscriber(getConnectionEstablishedEvent());
            }
        });
    }

    private QPEvent getConnectionEstablishedEvent() {
        QPEvent event = new QPEvent();
        event.setEventType(EventType.CONNECTION);
        event.setEventName("CONNECTION_ESTABLISHED");
        return event;
    }

    public void sendDisconnectEvent() {
        log.trace("sendDisconnectEvent");
        commandAndEventHandlerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                eventListenerRegistryBean.notifySubscriber(getConnectionLostEvent());
            }
        });
    }
    private QPEvent getConnectionLostEvent() {
        QPEvent event = new QPEvent();
        event.setEventType(EventType.CONNECTION);
        event.setEventName("CONNECTION_LOST");
        return event;
    }

    /**
     * Parsing is deferred to the parser pool, so this returns at once. Messages from one
     * connection may therefore be processed in a different order from their arrival.
     */
    public void onMessage(WebSocketConnectionBean connection, MessageEvent messageEvent) {
        packetParserThreadPool.execute(new ParseFrameTask(connection, messageEvent));
    }


    /**
     * Bodies that are not Commands get no reply at all. The response id is taken from the string
     * form of the request id, so an id of 7 or "7" both become 7. Handler failures raised as
     * QException are turned into an error reply instead.
     */
    private void handleCommand(Message msg, WebSocketConnectionBean connection) {
        Serializable body = msg.getBody();
        if (body instanceof Command) {
            try {
                QPResult result = commandHandlerRegistryBean.notifyHandler((Command) body);
                Message responseMsg = messageParser.buildMessage(result,  Integer.parseInt(msg.getId().toString()));
                connection.send(responseMsg);
            } catch (QException e) {
                sendCommandErrorResponse(connection, msg, e);
            }
        }
    }

    /**
     * The default ACK has an empty body. The detailed form is built only when the flag is set and
     * the heartbeat body is non-empty.
     */
    private void handleHeartbeat(Message msg, WebSocketConnectionBean connection, boolean isExtendedHeartbeat) {
        String ackMessageBody = "";
        Message ackMessage = new QPMessage(msg.getId(),MessageType.ACK, ackMessageBody);
        if(isExtendedHeartbeat && !msg.getBody().toString().isEmpty()) {
            long currentTimeMillis = System.currentTimeMillis();

            String fromAddress = connection.getChannel().getLocalAddress().toString();
            String toAddress = connection.getChannel().getRemoteAddress().toString();
            // The body is split on commas, and its fourth field carries the send time after a
            // colon. For example, " key: 1000" is trimmed to "key: 1000" and yields 1000. A body
            // with fewer than four fields, or a non-numeric value there, throws before any ACK is
            // sent.
            String[] fromAddrToAddrToQPChannelIdHbTs = msg.getBody().toString().split(",");
            long hbSentAtMs = Long.parseLong(fromAddrToAddrToQPChannelIdHbTs[3].trim().substring(fromAddrToAddrToQPChannelIdHbTs[3].indexOf(':') +1));
            ackMessageBody = "fromAddress: " + fromAddress +", toAddress: " + toAddress + ", from: " + this.qpChannelId + ", ackTimestamp: " + currentTimeMillis + ", heartbeatTimestamp: " + hbSentAtMs;
            // For example, if the ACK is built at 1500 and the heartbeat was sent at 1000, the
            // result is 500 ms. It is used only in the trace log and depends on both hosts' clocks
            // agreeing.
            long timeToClient = currentTimeMillis - hbSentAtMs;
            ackMessage = new QPMessage(msg.getId(), MessageType.ACK, ackMessageBody);
            if (log.isTraceEnabled()) {
                log.trace("Sending {} [{}] with id {}. Time for heartbeat to reach me was {} ms", ackMessage.getType(), ackMessage.getBody(), ackMessage.getId(), timeToClient);
            }
        }
        connection.send(ackMessage);
    }

    /**
     * Sends nothing when the original message or its id is null, since the reply could not be
     * correlated. The id must be an Integer for the cast to succeed.
     */
    private void sendCommandErrorResponse(WebSocketConnectionBean connection, Message originalMessage, QException e) {
        try {
            if (originalMessage != null && originalMessage.getId() != null) {
                Message message = messageParser.buildMessage(e, (Integer) originalMessage.getId());
                connection.send(message);
            }
        } catch (QException qe) {
            log.error("Failed to build exception message", e);
        }
    }

    /**
     * Both RESPONSE and ACK arrive here, so an ACK's body is delivered to listeners as an ordinary
     * result.
     */
    private void handleResponse(Message msg) {
        QPResult result = new QPResult(msg.getBody());
        CommandToken commandToken = getCommandToken(msg);
        responseListenerRegistryBean.publishResult(commandToken, result);
    }

    /**
     * The message id must be an Integer. With channel id "c1" and id 5, the token is ("c1", 5),
     * which the response registry uses to find the waiting caller.
     */
    private CommandToken getCommandToken(Message msg) {
        Integer commandSequenceNumber = (Integer) msg.getId();
        return new CommandToken(qpChannelId, commandSequenceNumber);
    }

    /**
     * The body must be a QPEvent, otherwise the cast throws inside the pool task.
     */
    private void handleEvent(Message msg) {
        QPEvent event = (QPEvent) msg.getBody();
        eventListenerRegistryBean.notifySubscriber(event);
    }

    /**
     * The body must be a QException, and it is published as the failure for the matching command
     * token.
     */
    private void handleError(Message msg) {
        QException ex = (QException) msg.getBody();
        CommandToken commandToken = getCommandToken(msg);
        responseListenerRegistryBean.publishException(commandToken, ex);
    }


    /**
     * Decodes one frame off the Netty I/O thread and hands the Message to the right pool for its
     * type.
     */
    class ParseFrameTask implements Runnable {

        private WebSocketConnectionBean client;
        private MessageEvent messageEvent;

        private ParseFrameTask(WebSocketConnectionBean client, MessageEvent messageEvent) {
            this.client = client;
            this.messageEvent = messageEvent;
        }
        @Override
        public void run() {
            Message message = null;
            try {
                WebSocketFrame frame = (WebSocketFrame) messageEvent.getMessage();
                // Binary encoding is checked first, so when the parser reports it, the bytes of
                // any frame type are decoded, text frames included. A text frame is parsed as text
                // only when the parser is not binary.
                if (messageParser.isBinaryEncoding()) {
                    message = messageParser.getMessage(frame.getBinaryData().array());
                } else if (frame instanceof TextWebSocketFrame) {
                    message = messageParser.getMessage(((TextWebSocketFrame) frame).getText());
                } else {
                    throw new QException(QExceptionCode.E3105, new String[]{"null"});
                }
            } catch (QException qe) {
                // Decode failures are reported back with a null id, because no message id is known
                // yet. The frame is then dropped.
                try {
                    client.send(messageParser.buildMessage(qe, null));
                } catch (QException e) {
                    log.warn("Failed to notify sender of error {}", qe.getMessage(), e);
                }
                return;
            }
            if (log.isTraceEnabled()) {
                traceMessage(message);
            }

            // Message types not listed here are dropped without being processed or logged.
            switch (message.getType()) {
                case EVENT:
                case COMMAND:
                    commandAndEventHandlerThreadPool.execute(new ProcessMessageTask(client, message));
                    break;
                case ERROR:
                case ACK:
                case RESPONSE:
                    responseHandlerThreadPool.execute(new ProcessResponseTask(message));
                    break;
                case HEARTBEAT:
                    // Heartbeats use the response pool but ProcessMessageTask, because answering
                    // them needs the connection.
                    responseHandlerThreadPool.execute(new ProcessMessageTask(client, message));
            }
        }

        /**
         * Casts each body to the type its message type implies, so a body of the wrong class
         * throws while logging.
         */
        private void traceMessage(Message message) {
            Serializable messageBody = message.getBody();
            switch (message.getType()) {
                case EVENT:
                    QPEvent event = (QPEvent) messageBody;
                    Map<String,Serializable> prms = event.getParameters();
                    // Events with fewer than 4 parameters are logged whole. Larger or
                    // parameterless events are logged by name only.
                    log.trace("Received an event : [{}]", prms != null && prms.size() < 4 ? event : event.getEventName());
                    break;
                case COMMAND:
                    Command command = (Command) messageBody;
                    prms = command.getParameters();
                    log.trace("Received a command with message id [{}] : [{}]", message.getId(), prms != null && prms.size() < 4 ? command : command.getCommand());
                    break;
                case ERROR:
                    Exception exception = (Exception) messageBody;
                    if (message.getId() != null) {
                        log.trace("Received an exception for message with id [{}] : [{}]", message.getId(), exception.getMessage());
                    } else {
                        log.trace("Received an exception [{}]", exception.getMessage());
                    }
                    break;
                case ACK:
                    log.trace("Received ack");
                    break;
                case RESPONSE:
                    QPResult result = (QPResult) messageBody;
                    try {
                        log.trace("Received a result for message id [{}] : [{}]", message.getId(),  ResultUtil.processIncomingResult(result));
                    } catch (QException e) {
                        log.trace("Failed to log result for message id [{}]", message.getId(), e);
                    }
                    break;
                case HEARTBEAT:
                    log.trace("Received {} [{}]", message.getType(),messageBody);
                    break;
                default:
                    log.trace("Message [{}] of type {} is not handled.", messageBody, message.getType());
                    break;
            }
        }
    }

    /**
     * Delivers RESPONSE, ACK and ERROR messages to waiting command callers.
     */
    class ProcessResponseTask implements Runnable {
        private final Message message;

        /**
         * Handles Response, Ack and Error
         *
         * @param message
         */
        public ProcessResponseTask(Message message) {
            this.message = message;
        }


        @Override
        public void run() {
            // Any other type throws QRuntimeException, which surfaces through the response pool
            // and not to any caller.
            if (message.getType() == MessageType.RESPONSE || message.getType() == MessageType.ERROR || message.getType() == MessageType.ACK) {
                switch (message.getType()) {
                    case ERROR:
                        handleError(message);
                        break;
                    case ACK:
                    case RESPONSE:
                        handleResponse(message);
                        break;
                }
            } else {
                throw new QRuntimeException("You do not belong here, ProcessResponseTask only handles RESPONSE, ACK and ERROR message types: Yours: " + message.getType());
            }
        }
    }

    /**
     * Runs events, commands and heartbeats, which need either the registries or the connection to
     * reply on.
     */
    class ProcessMessageTask implements Runnable {
        private WebSocketConnectionBean client;
        private final Message message;

        /**
         * Handles EVENT, COMMAND and HEARTBEAT
         *
         * @param message
         */
        private ProcessMessageTask(WebSocketConnectionBean client, Message message) {
            this.client = client;
            this.message = message;
        }

        @Override
        public void run() {
            switch (message.getType()) {
                case EVENT:
                    handleEvent(message);
                    break;
                case COMMAND:
                    handleCommand(message, client);
                    break;
                case ERROR:
                case RESPONSE:
                    // RESPONSE and ERROR must go through ProcessResponseTask. ParseFrameTask
                    // routes them there, so reaching this line means a routing error.
                    throw new QRuntimeException("You do not belong here, RESPONSE and ERROR shall be handled by the ProcessResponseTask");
                case ACK:
                    handleCommand(message, client);
                    break;
                case HEARTBEAT:
                    // Passes the constructor-time flag, so every heartbeat on this channel is
                    // answered in the same mode.
                    handleHeartbeat(message, client, isExtendedHeartbeat);
                    break;
                default:
                    if (log.isTraceEnabled()) {
                        log.trace("Message [{}] of type {} is not handled", message.getBody().toString(), message.getType());
                    }
            }
        }
    }
}
