/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.ILSI".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidLicenseServerIdentifier extends LorroroException
{
    private static final long serialVersionUID = -1705804808378222494L;
}
