/*
 * When a component check throws this, validate sets bit 0x40 and stops the component loop.
 */
package com.lorroro.lime.client.exception;

public class LicenseLocked extends LorroroException {
    private static final long serialVersionUID = 901431903799843703L;
}
