package com.raltarel.qp.core.websocket.server;

import org.jboss.netty.channel.Channel;

/**
 * Utility methods for manipulating attachment on the Channels.
 * In Netty the Channels represents the connections to other clients, 
 * clients can also add custom attachement to the Channel. This class
 * can store custom-defined normal POJO's with values that are associated
 * to the channels.
 * 
 *
 */
public class ClientChannelAttachmentUtil {
    
    
    /**
     *  Add the qpChannelId to the Channel, if the attachment is not added before this
     *  method call, then an exception will be thrown.
     *  @param nettyChannel to add the qpChannelId for
     *  @param qpChannelId the qpChannelId
     */
    protected static void setQPChannelId(Channel nettyChannel, String qpChannelId) {
        // Fails fast when the attachment is missing, unlike the read methods below.
        final ClientChannelAttachment channelAttachment = getAttachment(nettyChannel);
        if (channelAttachment != null) {
           channelAttachment.setQpChannelId(qpChannelId);
        } else {
           throw new NullPointerException("Channel attachment can't be null when adding qpChannelId");
        }
  }
    
    /**
     * Get the qpChannelId of the netty channel
     * @param nettyChannel to get Id from
     * @return the qpChannelId, or null if the channel has no attachment
     */
    protected static String getQPChannelId(final Channel nettyChannel) {
        // Returns null instead of throwing when the channel has no attachment yet.
        String qpChannelId = null;
        final ClientChannelAttachment channelAttachment = getAttachment(nettyChannel);
        if (channelAttachment != null) {
            qpChannelId = channelAttachment.getQpChannelId();
        }
        return qpChannelId;
    }

    protected static boolean doesChannelSupportCentralHeartbeat(final Channel nettyChannel) {
        // Throws instead of returning false, so a missing attachment is never mistaken for a
        // channel without heartbeat support.
        final ClientChannelAttachment channelAttachment = getAttachment(nettyChannel);
        
        if (channelAttachment != null) {
           return channelAttachment.isCentralHeartbeat();
        } else {
           throw new NullPointerException("Channel attachment can't be null when checking if channel supports central heartbeat");
        }
    }

    protected static boolean isChannelDefunct(final Channel nettyChannel) {
        final ClientChannelAttachment channelAttachment = getAttachment(nettyChannel);
        // A channel without an attachment counts as not defunct.
        return (channelAttachment != null && ClientChannelAttachment.State.DEFUNCT == channelAttachment.getState());
    }

    protected static void setChannelAsDefunct(final Channel nettyChannel) {
        // Does nothing when the channel has no attachment.
        final ClientChannelAttachment channelAttachment = getAttachment(nettyChannel);
        if (channelAttachment != null) {
            channelAttachment.setState(ClientChannelAttachment.State.DEFUNCT);
        }
   }
    
    protected static ClientChannelAttachment getAttachment(Channel nettyChannel) {
       final Object channelAttachment = nettyChannel.getAttachment();
       // Attachments of any other type are treated as absent.
       if (channelAttachment != null && channelAttachment instanceof ClientChannelAttachment) {
          return (ClientChannelAttachment) channelAttachment;
       }
       return null;
    }
}
