/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.NLSID".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class NoLicenseServerIDFound extends LorroroException
{
    private static final long serialVersionUID = 5986264486957739951L;
}
