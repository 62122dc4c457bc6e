package com.lorroro.lime.client.impl;

/**
 * Checked failure to read from a storage; processException turns it into a StorageException.
 */
public class ReadException extends Exception
{
    private static final long serialVersionUID = -2470384153214968431L;

    public ReadException()
    {
    }

    public ReadException(String message)
    {
        super(message);
    }
}
