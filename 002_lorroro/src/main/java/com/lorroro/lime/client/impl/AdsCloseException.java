/*
 * Checked exception that carries no state; ExceptionHandler.processException turns it into
 * StorageException.
 */
package com.lorroro.lime.client.impl;

public class AdsCloseException extends Exception
{
    private static final long serialVersionUID = -5052142125439455523L;
}
