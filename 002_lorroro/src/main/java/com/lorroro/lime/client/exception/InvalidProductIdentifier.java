/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidProductIdentifier extends LorroroException {
    private static final long serialVersionUID = -7428254170873758409L;
}
