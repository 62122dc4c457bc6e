/*
 * Mutable holder that pairs a Netty channel with its registration name and a time stamp.
 */
package com.raltarel.qp.core.websocket;

import org.jboss.netty.channel.Channel;

/**
 * A web socket connection with the name it registered under (the id of the device or agent) and
 * the time its last message came.
 */
public class WebSocketChannel {

    private Channel channel;

    /**
     * May be null, in which case BaseConnectionRegistry files the connection only by channel id.
     */
    private String name;

    /**
     * Only stored here; the unit and when it changes are up to the callers.
     */
    private long timeStamp;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
