package com.raltarel.qp.core.websocket.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.regex.Pattern;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that will check for white-listed IP addresses
 * in the incoming requests when the filter is enabled.
 * If the IP patterns match, then none of the requests is blocked.
 * Any non-matching IPs will be blocked.
 */
public class WebSocketIPFilterHandler extends SimpleChannelUpstreamHandler {
   
   private final static Logger log = LoggerFactory.getLogger(WebSocketIPFilterHandler.class);
    
   /**
    * Off by default. setSourceIPPattern must be called before the filter is enabled, because
    * doFilter uses the pattern without a null check.
    */
   private boolean filterEnabled = false;
   
   private Pattern sourceIpPattern;
   
   /**
    * One response instance is shared by every rejected request.
    */
   private HttpResponse serviceUnavailableResponse = 
            new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE);
            
   @Override
   public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
         throws Exception {
      boolean connectionAllowed = true; 
      if(filterEnabled) {
         connectionAllowed =  doFilter(ctx);
      }
      if(connectionAllowed) {
         // Rejected messages are not passed upstream, so later handlers never see them.
         super.messageReceived(ctx, e);
      }
   }

   /**
    * Checks IPs and block IP which is non white-listed
    * @param ctx
    * @return true if connection is allowed else false
    */
   private boolean doFilter(ChannelHandlerContext ctx){
      String sourceIP = getIP(ctx);
      // Non-internet addresses give null and are allowed through. The pattern must match the whole
      // textual address, because matches() is used and not find().
      if (sourceIP != null && !sourceIpPattern.matcher(sourceIP).matches()) {
         
         // If the channel handleUpstream is not yet passed, then you will not find 
         // ClientChannelAttachment, and the channel is not yet open.
         // You should not close the channel
         if (ctx.getChannel().getAttachment() == null) {
            // No attachment means the handshake has not passed yet. The client gets a 503 and the
            // channel stays open.
            ctx.getChannel().write(serviceUnavailableResponse);
            log.debug("Won't accept new connection requests from {} ", sourceIP);
         } else {
            // A channel that already carries an attachment is closed.
            closeChannel(ctx, sourceIP);
         }
         return false;
      }
      return true;
   }

   /**
    * Close the channel
    * @param ctx
    * @param sourceIP
    */
   private void closeChannel(ChannelHandlerContext ctx, String sourceIP) {
      ctx.getChannel().close();
      if (log.isDebugEnabled()) {
         // The attachment is read after close only to name the client in the log.
         Object attachment = ctx.getChannel().getAttachment();
         if (attachment instanceof ClientChannelAttachment) {
            ClientChannelAttachment clientAttachment = (ClientChannelAttachment) attachment;
            log.debug("Closed channel for non-allowed client {} from IP address {}",
                  clientAttachment.getQpChannelId(), sourceIP);
         } else {
            log.debug("Closed channel for non-allowed client {} ", sourceIP);
         }
      }
   }

   /**
    * Get IP address from the channel
    * @param ctx
    * @return the remote IP address, or null if it is not an internet address
    */
   private String getIP(ChannelHandlerContext ctx){
      String ip = null;
      final SocketAddress remoteAddress = ctx.getChannel().getRemoteAddress();
      if (remoteAddress instanceof InetSocketAddress) {
         // IPv6 peers appear in their colon form, so the pattern must cover that form as well.
         ip = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
      } 
      return ip;
   }

   public void setIPFilterEnabled(boolean enabled) {
      filterEnabled = enabled;
   }
   
   public void setSourceIPPattern(Pattern pattern) {
      this.sourceIpPattern = pattern;
   }
}
