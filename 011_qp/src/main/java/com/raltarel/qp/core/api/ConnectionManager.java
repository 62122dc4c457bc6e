package com.raltarel.qp.core.api;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListenerResolver;
import com.raltarel.qp.core.registry.CommandHandlerRegistryBean;
import com.raltarel.qp.core.registry.EventListenerRegistryBean;
import com.raltarel.qp.core.registry.ResponseListenerRegistryBean;
import com.raltarel.qp.exception.QException;

/**
 * Commands and events go either over the globally specified connection or over one chosen by
 * connection id.
 */
public interface ConnectionManager {

    /**
     * Establishes a remote connection, given the available settings.
     * @return true if a connection has been successfully established, false otherwise.
     */
    public boolean connect();

    /**
     * Closes any existing connections.
     */
    public void disconnect();

    /**
     * Sends given command using a connection specified globally.
     * 
     * @param command
     *            {@link Command}
     * @throws QException
     */
    public Result sendCommand(Command command) throws QException;

    /**
     * Sends given event using a connection specified globally.
     * 
     * @param event
     * @throws QException
     */
    public void sendEvent(Event event) throws QException;

    /**
     * Send a {@link Command} with the specified connection.
     * 
     * @param connectionId
     *            The id for the connection
     * @param command
     *            The command to be sent.
     * @throws QException
     */
    public Result sendCommand(String connectionId, Command command) throws QException;

    /**
     * Send an event with the specified connection.
     * 
     * @param connectionId
     *            The id for the connection
     * @param event
     *            The event to be sent.
     * @throws QException
     */
    public void sendEvent(String connectionId, Event event) throws QException;

    /**
     * Registers an {@link EventListenerResolver} for receiving {@link Event}s with name 'eventName'.
     * 
     * @param eventName
     *            The {@link Event} name for the events that the listener should receive.
     * @param resolver
     *            The resolver of the listener to be notified of given type of {@link Event}.
     */
    public void registerEventListener(String eventName, EventListenerResolver resolver);

    /**
     * The timeout is given in milliseconds.
     */
    public void setTimeoutMillis(long millis);

    public long getTimeoutMillis();

    /**
     * This check takes a connection id, as the send overloads do.
     */
    public boolean isConnected(String connectionId);

    /**
     * This lookup takes a connection id.
     */
    public String getRemoteIPAddress(String connectionId);

    /**
     * Unlike connect, which reports failure by returning false, this reports failure by throwing
     * QException.
     */
    public void initializeConnection() throws QException;

    /**
     * The three registry getters give access to the command handler, event listener and response
     * listener registries.
     */
    public CommandHandlerRegistryBean getCommandHandlerRegistryBean();

    public EventListenerRegistryBean getEventListenerRegistryBean();

    public ResponseListenerRegistryBean getResponseListenerRegistryBean();

}
