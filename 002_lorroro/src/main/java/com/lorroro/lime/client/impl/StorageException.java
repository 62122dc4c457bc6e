/*
 * Single LorroroException that processException throws for every storage failure; Config.save
 * declares it.
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class StorageException extends LorroroException
{
    private static final long serialVersionUID = -534231908062962303L;
}
