/*
 * When updateLastKnownTime throws this, validate sets bit 2 and continues validating.
 */
package com.lorroro.lime.client.exception;

public class TimeGoesBackwards extends LorroroException {
    private static final long serialVersionUID = 4472601643779778426L;
}
