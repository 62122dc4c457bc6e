/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.IU".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidNumberOfUsages extends LorroroException
{
    private static final long serialVersionUID = 4676356276325308728L;
}
