package com.lorroro.lime.client.exception;

/**
 * This exception gets thrown whenever the local license does not match the hardware of the current machine.
 */
public class HardwareCheckFailed extends LorroroException {
    /**
     * validate reports a hardware mismatch as bit 0x10, not by throwing this.
     */
    private static final long serialVersionUID = 1806523075988710872L;
}
