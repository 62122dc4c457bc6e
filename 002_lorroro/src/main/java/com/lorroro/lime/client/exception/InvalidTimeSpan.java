/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidTimeSpan extends LorroroException {
    private static final long serialVersionUID = 4629888168704763774L;
}
