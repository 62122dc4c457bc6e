/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidUsageIdentifier extends LorroroException {
    private static final long serialVersionUID = 3018894407054443525L;
}
