/*
 * Holds the per-connection state kept as a client's Netty channel attachment: its QP channel id,
 * client version, whether it supports central heartbeat, and whether it is still connected or
 * marked defunct.
 */
package com.raltarel.qp.core.websocket.server;

/**
 * An instance of this class is attached to the netty channel object
 * when handling Client -> Server communication.
 *
 */
public class ClientChannelAttachment {
    
    enum State { CONNECTED, DEFUNCT };
    
    private String qpChannelId;
    private String qpClientVersion;
    /**
     * Every attachment starts CONNECTED; ClientChannelAttachmentUtil.setChannelAsDefunct moves it
     * to DEFUNCT.
     */
    private State state = State.CONNECTED;
    private boolean centralHeartbeat = false;
    
    public ClientChannelAttachment(final String qpChannelId, 
          final String qpClientVersion, final boolean centralHeartbeat) {
        
        this.qpChannelId = qpChannelId;
        this.qpClientVersion = qpClientVersion;
        this.centralHeartbeat = centralHeartbeat;
    }

    public String getQpChannelId() {
        return qpChannelId;
    }
    
    /**
     * The channel id can change after creation; version and heartbeat flag are fixed by the
     * constructor.
     */
    public void setQpChannelId(String qpChannelId) {
       this.qpChannelId = qpChannelId;
    }

    public String getQpClientVersion() {
        return qpClientVersion;
    }
    
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
    
    public boolean isCentralHeartbeat() {
       return centralHeartbeat;
    }

}
