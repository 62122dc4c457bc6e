/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidVersion extends LorroroException {
    private static final long serialVersionUID = -68327358924999362L;
}
