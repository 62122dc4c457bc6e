/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.ILSDS".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidLastSyncDateSignature extends LorroroException
{
    private static final long serialVersionUID = 4241157677783533586L;
}
