/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.IDSIG".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidDataSignature extends LorroroException
{
    private static final long serialVersionUID = 7292884763634481805L;
}
