/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidComponentIdentifier extends LorroroException {
    private static final long serialVersionUID = 6408123135120642789L;
}
