/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.ICN".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidCustomerNumber extends LorroroException
{
    private static final long serialVersionUID = -6913064035913634072L;
}
