/*
 * When a component check throws this, validate sets bit 0x20 and keeps checking the remaining
 * components.
 */
package com.lorroro.lime.client.exception;

public class TooManyFloatingFailed extends LorroroException {
    private static final long serialVersionUID = -5391441880613985564L;
}
