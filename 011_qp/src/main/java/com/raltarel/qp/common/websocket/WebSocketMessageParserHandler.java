/*
 * Turns incoming WebSocket frames into Message objects before later handlers see them. Text frames
 * are parsed as JSON and binary frames as BSON. Any other frame type raises a QException out of
 * messageReceived. A close frame is written back and the channel is closed, ending processing for
 * that event. Messages that are not WebSocket frames are passed upstream unchanged.
 */
package com.raltarel.qp.common.websocket;

import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.core.connection.msg.BIJSONMessageParser;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketMessageParserHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(WebSocketMessageParserHandler.class);


    /**
     * Both parsers hold the same protocol and differ only in encoding, which is chosen by frame
     * kind.
     */
    private MessageParser textMessageParser = new BIJSONMessageParser("JSON");
    private MessageParser binaryMessageParser = new BIJSONMessageParser("BSON");

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        MessageEvent event = e;
        Object msg = event.getMessage();
        // Echoing the close frame before closing completes the WebSocket close handshake. Nothing
        // is forwarded upstream.
        if(msg instanceof CloseWebSocketFrame) {
            Channel channel = ctx.getChannel();
            channel.write(msg);
            channel.close();
            return;
        }
        if(msg instanceof WebSocketFrame) {
            Message qpMessage = parseWebSocketFrame((WebSocketFrame) msg);
            // A new event carries the parsed Message with the original channel and remote address,
            // so later handlers receive a Message instead of a frame.
            event = new UpstreamMessageEvent(e.getChannel(), qpMessage, e.getRemoteAddress());
        }
        super.messageReceived(ctx, event);

    }
    /**
     * Ping, pong, continuation and other frame types reach the exception branch and are rejected.
     */
    private Message parseWebSocketFrame(WebSocketFrame frame) throws QException{
        if(frame instanceof TextWebSocketFrame) {
            return textMessageParser.getMessage(((TextWebSocketFrame) frame).getText());
        } else if(frame instanceof BinaryWebSocketFrame) {
            return binaryMessageParser.getMessage(frame.getBinaryData().array());
        } else {
            throw new QException(QExceptionCode.E3105, new String[]{"Unsupported web socket frame. Support types are {TextWebSocketFrame,BinaryWebSocketFrame}. Received [" + frame.getClass().getName() + "]. "});
        }
    }
}
