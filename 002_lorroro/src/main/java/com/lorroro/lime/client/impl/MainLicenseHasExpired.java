/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.MLEX".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class MainLicenseHasExpired extends LorroroException
{
    private static final long serialVersionUID = -3667985128467249222L;
}
