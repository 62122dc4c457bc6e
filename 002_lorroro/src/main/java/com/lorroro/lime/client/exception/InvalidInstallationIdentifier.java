/*
 * When a component check in validate throws this, validate sets bit 0x40 and stops the component
 * loop.
 */
package com.lorroro.lime.client.exception;

public class InvalidInstallationIdentifier extends LorroroException {
    private static final long serialVersionUID = -2253360261075513104L;
}
