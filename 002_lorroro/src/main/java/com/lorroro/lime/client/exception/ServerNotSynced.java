/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class ServerNotSynced extends LorroroException {
    private static final long serialVersionUID = 7407361667990057368L;
}
