/*
 * LorroroException subtype thrown by processException for the fault code "Server.MLNF".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class MainLicenseNoFound extends LorroroException
{
    private static final long serialVersionUID = -5148061043945727964L;
}
