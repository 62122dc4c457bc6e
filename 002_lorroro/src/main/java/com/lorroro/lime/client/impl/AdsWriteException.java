/*
 * Checked exception that carries no state; ExceptionHandler.processException turns it into
 * StorageException.
 */
package com.lorroro.lime.client.impl;

public class AdsWriteException extends Exception
{
    private static final long serialVersionUID = 3570943437900348305L;
}
