/*
 * A checked exception. When a component check throws it, validate sets bit 4, and also bit 1 if
 * the local checks had passed, and stops the component loop. It offers all four combinations of
 * message and cause.
 */
package com.lorroro.lime.client.exception;

public class ServerCommunicationException extends LorroroException {
    private static final long serialVersionUID = 1697059466663006006L;

    public ServerCommunicationException(String msg) {
        super(msg);
    }

    public ServerCommunicationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ServerCommunicationException(Throwable cause) {
        super(cause);
    }

    public ServerCommunicationException() {
        super();
    }
}
