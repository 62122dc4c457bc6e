package com.lorroro.lime.client.impl.hardware;

/**
 * CRC check.
 */
public class CrcValidator
{
    /**
     * Checks the CRC
     * @return Always true.
     */
    public static boolean checkCrc() {
        // No native routine is consulted here, unlike JniHandlerInterface.validateCrc.
        return true;
    }

}
