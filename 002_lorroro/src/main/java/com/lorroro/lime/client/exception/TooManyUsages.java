/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class TooManyUsages extends LorroroException {
    private static final long serialVersionUID = 185846791358815629L;
}
