/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.IPPBI".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidPrePaidBatchIdentifier extends LorroroException
{
    private static final long serialVersionUID = 7583244049542227327L;
}
