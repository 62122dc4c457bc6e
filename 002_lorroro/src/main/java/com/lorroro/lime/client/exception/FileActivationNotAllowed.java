/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class FileActivationNotAllowed extends LorroroException {
    private static final long serialVersionUID = 5224003150132391248L;
}
