/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class TooManyInstallations extends LorroroException {
    private static final long serialVersionUID = 5421761045810900541L;
}
