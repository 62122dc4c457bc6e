package com.lorroro.lime.client.exception;

/**
 * Extends Exception directly, so catching LorroroException does not catch it.
 */
public class FailedToInitializeEncryption extends Exception {
    private static final long serialVersionUID = -4356209904922036791L;
}
