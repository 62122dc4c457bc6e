/*
 * LorroroException subtype thrown by processException for the fault code "Server.LDITO".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class LicenseDataIsTooOld extends LorroroException
{
    private static final long serialVersionUID = 6315540464366914456L;
}
