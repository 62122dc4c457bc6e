/*
 * LorroroException subtype thrown by processException for the fault code "Server.NODAILY".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class NoDaily extends LorroroException
{
    private static final long serialVersionUID = 2894684159179756357L;
}
