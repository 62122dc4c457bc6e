/*
 * When a component check throws this, validate sets bit 0x40 and stops the component loop.
 */
package com.lorroro.lime.client.exception;

public class NeedsServerOK extends LorroroException {
    private static final long serialVersionUID = -8868746635980104313L;
}
