/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.MLTMO".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class MainServerTooManyObjects extends LorroroException
{
    private static final long serialVersionUID = -7619930802751045327L;
}
