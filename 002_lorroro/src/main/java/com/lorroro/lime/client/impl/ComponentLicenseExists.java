/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.CLE".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class ComponentLicenseExists extends LorroroException
{
    private static final long serialVersionUID = 7232525700294559472L;
}
