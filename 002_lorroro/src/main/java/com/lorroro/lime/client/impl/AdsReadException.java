/*
 * Checked exception that carries no state; ExceptionHandler.processException turns it into
 * StorageException.
 */
package com.lorroro.lime.client.impl;

public class AdsReadException extends Exception
{
    private static final long serialVersionUID = 5346737563081165904L;
}
