/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidComponentLicense extends LorroroException {
    private static final long serialVersionUID = 4213473346204454205L;
}
