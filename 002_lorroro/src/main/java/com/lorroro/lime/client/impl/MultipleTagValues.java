/*
 * LorroroException subtype thrown by processException for the fault code "Server.MTV".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class MultipleTagValues extends LorroroException
{
    private static final long serialVersionUID = 7912937659343448569L;
}
