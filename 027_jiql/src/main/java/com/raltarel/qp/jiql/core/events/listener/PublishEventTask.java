/*
 * Runnable that, when run, passes one event to the subscriber notification of the connection
 * manager's event listener registry, so delivery can happen on another thread.
 */
package com.raltarel.qp.jiql.core.events.listener;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.api.ConnectionManager;

public class PublishEventTask implements Runnable {
    private final Event evt;
    private ConnectionManager connectionManager;

    public PublishEventTask(ConnectionManager connectionManager, Event evt) {
        this.evt = evt;
        this.connectionManager = connectionManager;
    }

    @Override
    public void run() {
        connectionManager.getEventListenerRegistryBean().notifySubscriber(evt);
    }
}
