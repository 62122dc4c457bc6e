/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidHardwareSignature extends LorroroException {
    private static final long serialVersionUID = 8709606018383198085L;
}
