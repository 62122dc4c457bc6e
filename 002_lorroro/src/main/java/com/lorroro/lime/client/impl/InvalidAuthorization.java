/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.IAUTH".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidAuthorization extends LorroroException
{
    private static final long serialVersionUID = -6399506742782673803L;
}
