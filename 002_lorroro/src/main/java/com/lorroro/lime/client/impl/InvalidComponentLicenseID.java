/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.ICLID".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidComponentLicenseID extends LorroroException
{
    private static final long serialVersionUID = 8387506773616096470L;
}
