package com.raltarel.qp.jiql.core.dm.devicecontroller;

import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;

/**
 * Entry points for requests arriving over CometD, from HTTP clients or from devices through the
 * device controller. The three request methods split traffic by kind: native JIQL commands,
 * non-standard application commands and device requests. handleException builds the error reply
 * for any of them.
 */
public interface QPCometDMessageHandler {

	/**
	 * This method is invoked when a request for a native JIQL command has been 
	 * sent by the client directly via a Comet HTTP POST/GET request OR sent by a device 
	 * via the device controller  
	 * 
	 * @param remote - The original sender of the request, can be either an unauthenticated 
	 *                 HTTP client or a device
	 * @param message - The JIQL message to process
	 */		
	void handleCometInitRequest(ServerSession remote, ServerMessage message);

	/**
	 * This method is invoked when an exception occurs, so a proper response to the client can be composed
	 * 
	 * @param method - The name of the method where the exception occurred
	 * @param remote - The original sender of the request, can be either an unauthenticated HTTP client or a device
	 * @param localSession - The local CometD session, can be null 
	 * @param message - The original message that caused the exception
	 * @param e - The handled exception
	 */
	void handleException(String method, ServerSession remote, LocalSession localSession, ServerMessage message, Throwable e);
	
	/**
	 * This method is invoked when a request for a non-standard command has been 
	 * sent by the client directly via a Comet HTTP POST/GET request OR sent by a device 
	 * via the device controller  
	 * 
	 * @param remote - The original sender of the request, can be either an unauthenticated 
	 *                 HTTP client or a device
	 * @param message - The message to process
	 */	
	void handleCometApplicationRequest(ServerSession remote, ServerMessage message);
	
	/**
	 * This method is invoked when a device request has been received.
	 * 
	 * @param remote - The original sender of the request 
	 * @param message - The message to process
	 */	
	void handleCometDeviceRequest(ServerSession remote, ServerMessage message);	

}
