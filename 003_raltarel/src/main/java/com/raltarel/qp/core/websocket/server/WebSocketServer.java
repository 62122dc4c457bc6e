package com.raltarel.qp.core.websocket.server;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * WebSocketServer is the web-socket (Netty based) server which receives client
 * agent (say QEngine queue agents) requests. The client send qp commands as
 * JSON over websocket frames.
 */
@Local
public interface WebSocketServer {

   /**
    * Used to start the netty based web socket server.
    */
   public void connect();

   /***
    * Update DB and set agent as disconnected
    */
   public void setAllAgentsDisconnected();

    /**
     * Sets the enable/disable state of IP based filter
     * @param enabled
     */
   public void setIPFilterEnabled(boolean enabled);

   /**
    * Define the pattern and apply filter otherwise disable the filter if passed value is empty
    * @param pattern
    * @throws QException
    */
   public void setIPFilterDefinition(String pattern) throws QException;

   /**
    * Sets the extended heartbeat feature usage state
    * @param isExteded true if extended heartbeat should be used, else false 
    */
   public void setIsExtendedHeartbeat(boolean isExteded);

   /**
    * Disconnect call can be used to shutdown the netty based web socket server.
    */
   public void disconnect();
   
   /**
    * Send the event to the remote called, by looking at the destinationQPID
    * destinationQPID is the ID of the clients QPID
    * 
    * @param targetQPID to deduct the Channel from, to send the event.
    * @param evt to be send.
    * @throws QException if targetQPID is not connected. 
    */
   public void sendEvent(String targetQPID, Event evt) throws QException;
   
   /**
    * Send a Command to a QPClient and wait for the Result.
    * 
    * Throws an exception if the targetQPID is not connected.
    * @param targetQPID to deduct the Channel from, to send the command.
    * @param command the command to send.
    * @return the Result of the command.
    */
   public Result sendCommand(String targetQPID, Command command) throws QException;
   
   /**
    * Get the IP address of a connected channel from QP ID
    * @param qpID of the connected client
    * @return the remote client IPAdress
    */
   public String getRemoteIPAddress(String qpID);
    
   /**
    * @return true if the webSocketServer is running otherwise false. 
    */
   public boolean isWebSocketServerRunning();
}
