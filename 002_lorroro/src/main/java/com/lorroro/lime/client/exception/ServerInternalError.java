/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class ServerInternalError extends LorroroException {
    private static final long serialVersionUID = 6824909700166485051L;
}
