/*
 * Answers heartbeat messages on a Netty channel directly and passes every other message up the
 * pipeline. It acts on messages that have already been decoded into Message objects. A heartbeat
 * gets an ACK carrying the same id and the body "OK", BSON-encoded and written back as a binary
 * WebSocket frame. The heartbeat is then not forwarded, so later handlers never see it.
 */
package com.raltarel.qp.common.websocket;

import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.msg.MessageType;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.core.connection.msg.QPMessage;
import com.raltarel.qp.exception.QException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentHeartbeatHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentHeartbeatHandler.class);

    /**
     * Used only to encode outgoing ACKs. Incoming messages are not parsed here.
     */
    private MessageParser bsonMessageParser = new BIJSONMessageParser("BSON");

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Object msg = e.getMessage();
        // Only Message objects whose type is HEARTBEAT are consumed. Anything else, including raw
        // frames, falls through to super and continues upstream.
        if((msg instanceof Message) && msg != null ) {
            Message message = (Message) msg;
            if(((Message) msg).getType().equals(MessageType.HEARTBEAT)) {
                if(log.isDebugEnabled()) {
                    log.debug("Handling heartbeat from old agent on channel: " + e.getChannel().toString());
                }
                acknowledgeHeartbeat(ctx, message);
                // Returning without calling super stops the heartbeat here, so no later handler
                // processes it.
                return;
            }
        }
        super.messageReceived(ctx, e);
    }

    private void acknowledgeHeartbeat(ChannelHandlerContext ctx, Message message) throws QException {
        // Reusing the heartbeat's id lets the sender match this ACK to the heartbeat it sent.
        Message ackMessage = new QPMessage(message.getId(), MessageType.ACK, "OK");
        // The cast assumes the BSON parser builds its packet as a byte array. copiedBuffer copies
        // those bytes into a new Netty buffer for the binary frame.
        byte[] packet = (byte[]) bsonMessageParser.buildPacket(ackMessage);
        BinaryWebSocketFrame frame = new BinaryWebSocketFrame(ChannelBuffers.copiedBuffer(packet));
        Channel nettyChannel = ctx.getChannel();
        nettyChannel.write(frame);
    }
}
