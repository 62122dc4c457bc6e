/*
 * LorroroException subtype thrown by processException for the fault code "Server.IXML".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidXML extends LorroroException
{
    private static final long serialVersionUID = -8517394127814596960L;
}
