/*
 * Declared by activateTrialOnServer, and built only through the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class NoLimit extends LorroroException {
    private static final long serialVersionUID = 4441763465365783528L;
}
