/*
 * A checked LorroroException with only the implicit no-argument constructor, so it carries no
 * message.
 */
package com.lorroro.lime.client.exception;

public class FailedToOpenLicense extends LorroroException {
    private static final long serialVersionUID = -3801275902293312979L;
}
