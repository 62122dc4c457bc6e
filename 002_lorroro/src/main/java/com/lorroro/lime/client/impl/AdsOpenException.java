/*
 * Checked exception that carries no state; ExceptionHandler.processException turns it into
 * StorageException.
 */
package com.lorroro.lime.client.impl;

public class AdsOpenException extends Exception
{
    private static final long serialVersionUID = 5395232366320667838L;
}
