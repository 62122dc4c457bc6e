/*
 * When a component check throws this, validate sets bit 8 and keeps checking the remaining
 * components.
 */
package com.lorroro.lime.client.exception;

public class LicenseHasExpired extends LorroroException {
    private static final long serialVersionUID = 6336104089467552361L;
}
