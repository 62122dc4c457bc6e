/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.INI".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidNumberOfInstallations extends LorroroException
{
    private static final long serialVersionUID = 8944466133894104628L;
}
